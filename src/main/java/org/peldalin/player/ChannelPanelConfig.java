/*
 * Loads, validates and saves a channel-panel layout written as an INI-style text file, where each
 * rectangle sits on a 12 by 12 grid. load reads the user file from the app's files directory. If
 * that fails it tries a backup, then a bundled raw resource. parse checks size, encoding, sections
 * and keys, fills defaults for a few optional keys, and builds the immutable config through the
 * private constructor. The constructor turns each section into typed Font, Element, Background and
 * Program objects, then checks that visible rectangles do not overlap. Finally load may install a
 * bundled seed image, then writes the canonical text, the active image layers and a SHA-256 marker
 * under ui/, each through a temp-file rename.
 */
package org.peldalin.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ChannelPanelConfig {
    /**
     * Side length of the layout grid in cells. Element coordinates and sizes are measured in these
     * cells, and the layout section must declare exactly 12 columns and 12 rows to match.
     */
    static final float GRID = 12f; private static final String TAG = "m3uStreamPlayer";
    static final String FILE_RELATIVE_PATH = "ui/channel-panel.ini";
    static final String BACKGROUND_RELATIVE_PATH = "ui/channel-panel-background.png";
    static final String OVERLAY_RELATIVE_PATH = "ui/channel-panel-overlay.png";
    private static final String BACKUP_RELATIVE_PATH = "ui/channel-panel.ini.bak";
    private static final String ACTIVE_RELATIVE_PATH = "ui/channel-panel.active";
    private static final String ACTIVE_CONFIG_RELATIVE_PATH = "ui/channel-panel.active.ini";
    private static final String ACTIVE_BACKGROUND_RELATIVE_PATH = "ui/channel-panel-background.active.png";
    private static final String ACTIVE_OVERLAY_RELATIVE_PATH = "ui/channel-panel-overlay.active.png";
    static final String BING_BACKGROUND_RELATIVE_PATH = "ui/bing.png";
    private static final String BING_METADATA_RELATIVE_PATH = "ui/bing-wallpaper.json";
    /**
     * Input limits enforced by parse and read: at most 800 lines and 65536 bytes. A file of
     * exactly 65536 bytes is still accepted. SCHEMA is the only meta schema value accepted.
     */
    static final int MAX_LINES = 800;
    static final int MAX_BYTES = 64 * 1024; static final int SCHEMA = 1;
    /**
     * Allowed values for the enumerated keys. Membership uses exact, case-sensitive comparison, so
     * "Sans" is rejected.
     */
    private static final Set<String> FONTS = set("sans","sans_condensed","serif","monospace");
    private static final Set<String> PROGRAM_PLACEMENTS = set("after_channel","second_line");
    private static final Set<String> PROGRAM_SEPARATORS = set("dot","dash","space");
    private static final Set<String> RATIOS = set("16:9","4:3","auto");
    private static final Set<String> VIDEO_FITS = set("contain","cover");
    private static final Set<String> BACKGROUND_FITS = set("contain","cover","stretch","center");
    static final class Font {
        final String family; final float sizeSp; final boolean bold, italic, wrap; final int maxLines, textColor;
        Font(Map<String,String> v, int l){family=require(v,"font_family",l); if(!FONTS.contains(family)) fail(l,"font_family");
            sizeSp=decimal(v,"font_size_sp",8,64,l); bold=bool(v,"bold",l); italic=bool(v,"italic",l); wrap=bool(v,"wrap",l);
            maxLines=integer(v,"max_lines",1,50,l); textColor=color(v,"text_color",l);}
        /**
         * Maps config family names to Android ones (sans to sans-serif, sans_condensed to
         * sans-serif-condensed; serif and monospace pass through). The two flags combine into one
         * style, so bold=true with italic=true gives BOLD_ITALIC.
         */
        Typeface typeface(){String f=family.equals("sans_condensed")?"sans-serif-condensed":family.equals("sans")?"sans-serif":family;
            int style=bold&&italic?Typeface.BOLD_ITALIC:bold?Typeface.BOLD:italic?Typeface.ITALIC:Typeface.NORMAL; return Typeface.create(f,style);}
    }
    static class Element {
        final String name; final boolean visible; final float x,y,width,height,borderWidthDp,paddingDp;
        final int backgroundColor,borderColor; final Font font;
        /**
         * x and y may be 0..12, and width and height 0.001..12. The far edges may pass 12 only by
         * 1e-4, to allow for float error: x=8 with width=4.5 ends at 12.5 and fails. The section
         * named current is built with hasFont false and so has a null font.
         */
        Element(String n, Map<String,String> v, boolean hasFont, int l){name=n; visible=bool(v,"visible",l); x=decimal(v,"x",0,GRID,l); y=decimal(v,"y",0,GRID,l);
            width=decimal(v,"width",0.001f,GRID,l); height=decimal(v,"height",0.001f,GRID,l);
            if(x+width>GRID+1e-4f||y+height>GRID+1e-4f) fail(l,"rect outside 12x12 grid");
            backgroundColor=color(v,"background_color",l); borderColor=color(v,"border_color",l);
            borderWidthDp=decimal(v,"border_width_dp",0,16,l); paddingDp=decimal(v,"padding_dp",0,64,l);
            this.font=hasFont?new Font(v,l):null;}
    }
    static final class Background {
        final String image; final int opacity, positionX, positionY; final String fit;
        /**
         * Reads one image layer from the background section. The prefix "" selects the base keys
         * and "overlay_" the overlay keys of the same section. The image must be none or the
         * layer's canonical file name, and only the base layer may also name bing.png.
         */
        Background(Map<String,String> v,int l,String prefix,String canonical){ image=require(v,prefix+"image",l);
            if(!image.equals("none")&&!image.equals(canonical)&&(!prefix.isEmpty()||!image.equals("bing.png"))) fail(l,"background image");
            opacity=integer(v,prefix+"opacity",0,100,l); fit=require(v,prefix+"fit",l);
            if(!BACKGROUND_FITS.contains(fit)) fail(l,"background fit");
            positionX=integer(v,prefix+"position_x",0,100,l); positionY=integer(v,prefix+"position_y",0,100,l);
        }
        /**
         * A layer is active only for one of the three recognised file names, so image=none
         * disables it.
         */
        boolean enabled(){return image.equals("channel-panel-background.png")||image.equals("channel-panel-overlay.png")||image.equals("bing.png");}
        /**
         * Returns ui/bing.png for bing.png and the base background path for anything else.
         * writeActiveState passes the overlay's source path directly.
         */
        String relativePath(){return image.equals("bing.png")?BING_BACKGROUND_RELATIVE_PATH:BACKGROUND_RELATIVE_PATH;}
    }
    static final class PipElement extends Element { final String aspectRatio, fitMode; final boolean showChannelName;
        /**
         * The section name is fixed as pip. The video options are checked against RATIOS and
         * VIDEO_FITS only after all three have been read.
         */
        PipElement(Map<String,String> v,int l){super("pip",v,true,l); aspectRatio=require(v,"aspect_ratio",l); fitMode=require(v,"fit_mode",l);
            showChannelName=bool(v,"show_channel_name",l); if(!RATIOS.contains(aspectRatio)) fail(l,"aspect_ratio");
            if(!VIDEO_FITS.contains(fitMode)) fail(l,"fit_mode");}
    }
    static final class ChannelsElement extends Element { final int selectedTextColor, selectedBackgroundColor, currentTextColor, currentBackgroundColor;
        ChannelsElement(Map<String,String> v,int l){super("channels",v,true,l); selectedTextColor=color(v,"selected_text_color",l);
            selectedBackgroundColor=color(v,"selected_background_color",l); currentTextColor=color(v,"current_text_color",l);
            // A visible channel list must be at least 1.5 grid cells tall; a hidden one may have
            // any valid height.
            currentBackgroundColor=color(v,"current_background_color",l); if(visible&&height<1.5f) fail(l,"channels too small");}
    }
    static final class Program { final boolean showStartTime, showCurrentTitle, showProgramProgress; final float progressWidthDp, progressHeightDp;
        final int progressElapsedColor, progressRemainingColor; final String placement, separator; final Font startTimeFont, currentTitleFont;
        /**
         * The main keys come from v, and the two fonts from the start_time and current_title
         * sections. Each part reports errors at its own section's line.
         */
        Program(Map<String,String> v,Map<String,String> start,Map<String,String> title,int l,int startLine,int titleLine){ showStartTime=bool(v,"show_start_time",l);
            showCurrentTitle=bool(v,"show_current_title",l); showProgramProgress=bool(v,"show_program_progress",l);
            progressWidthDp=decimal(v,"progress_width_dp",24,240,l); progressHeightDp=decimal(v,"progress_height_dp",1,16,l);
            progressElapsedColor=color(v,"progress_elapsed_color",l); progressRemainingColor=color(v,"progress_remaining_color",l);
            placement=require(v,"placement",l); separator=require(v,"separator",l); if(!PROGRAM_PLACEMENTS.contains(placement)) fail(l,"placement");
            // separatorText turns the separator key into the text placed between items. dash gives
            // " - ", space gives a single space, and dot, the remaining allowed value, gives a
            // middle dot with a space on each side.
            if(!PROGRAM_SEPARATORS.contains(separator)) fail(l,"separator"); startTimeFont=new Font(start,startLine); currentTitleFont=new Font(title,titleLine);} String separatorText(){return separator.equals("dash")?" - ":separator.equals("space")?" ":" · ";}
    }
    /**
     * canonicalText is the normalised file including description comments, while sha256 hashes the
     * same content without them.
     */
    final float marginDp,gapDp,paddingDp; final int backgroundColor,overlayOpacity; final Background background,overlayBackground;
    final Map<String,Element> elements; final ChannelsElement channels; final PipElement pip; final Program program;
    final String canonicalText,sha256;
    /**
     * Every rectangle section, in construction order. The constructor builds all of them except
     * channels and pip as plain elements.
     */
    private static final String[] RECTS={"header","channels_title","channels","upcoming_title","upcoming","current_title","current",
        "current_program_title","current_program_time","current_program_category","current_program_description","pip"};
    /**
     * Sections that must lie inside a visible current rectangle and must not overlap one another.
     */
    private static final String[] CURRENT_CHILDREN={"current_program_title","current_program_time","current_program_category","current_program_description"};
    /**
     * s holds each section's key map, and ln holds the line of each section header, used for every
     * error. All elements must exist before validateGeometry looks them up by name, and the hash
     * is computed last from the final maps.
     */
    private ChannelPanelConfig(Map<String,Map<String,String>>s,Map<String,Integer>ln,String canonicalText){
        if(integer(s.get("meta"),"schema",SCHEMA,SCHEMA,ln.get("meta"))!=SCHEMA)fail(ln.get("meta"),"schema");Map<String,String>l=s.get("layout");
        // columns and rows are only validated to equal 12; their values are not kept, because GRID
        // fixes the size.
        integer(l,"columns",12,12,ln.get("layout"));integer(l,"rows",12,12,ln.get("layout"));marginDp=decimal(l,"margin_dp",0,96,ln.get("layout"));
        gapDp=decimal(l,"gap_dp",0,96,ln.get("layout"));paddingDp=decimal(l,"padding_dp",0,96,ln.get("layout"));
        backgroundColor=color(l,"background_color",ln.get("layout"));overlayOpacity=integer(l,"overlay_opacity",0,255,ln.get("layout"));
        background=new Background(s.get("background"),ln.get("background"),"","channel-panel-background.png");
        // Both layers read the one background section and are told apart only by the key prefix.
        overlayBackground=new Background(s.get("background"),ln.get("background"),"overlay_","channel-panel-overlay.png");
        HashMap<String,Element>e=new HashMap<>();for(String n:RECTS)if(!n.equals("channels")&&!n.equals("pip"))e.put(n,new Element(n,s.get(n),!n.equals("current"),ln.get(n)));
        // channels and pip go into the same map as their subclasses, so element(name) also returns
        // them. The map is then wrapped as read-only.
        channels=new ChannelsElement(s.get("channels"),ln.get("channels"));e.put("channels",channels);pip=new PipElement(s.get("pip"),ln.get("pip"));e.put("pip",pip);elements=Collections.unmodifiableMap(e);
        // The hash uses canonical(s,false), so description comments do not affect it. Files that
        // differ only in key order, comments, spacing, colour spelling or the format of the listed
        // decimal keys therefore get the same hash.
        program=new Program(s.get("channels.program"),s.get("channels.program.start_time"),s.get("channels.program.current_title"),ln.get("channels.program"),ln.get("channels.program.start_time"),ln.get("channels.program.current_title"));validateGeometry(ln);this.canonicalText=canonicalText;this.sha256=sha256(canonical(s,false).getBytes(StandardCharsets.UTF_8));}
    Element element(String n){return elements.get(n);}
    /**
     * Tries ui/channel-panel.ini, then the .bak copy, then the bundled default. A missing or
     * unreadable file fails inside read as an IllegalArgumentException, so it falls through just
     * like an invalid one. A parse failure of the bundled default is not caught and propagates.
     * The seed is installed before the active state is written, so writeActiveLayer can copy
     * bing.png.
     */
    static ChannelPanelConfig load(Context c){File dir=c.getFilesDir();File f=new File(dir,FILE_RELATIVE_PATH);File b=new File(dir,BACKUP_RELATIVE_PATH);ChannelPanelConfig config=null;try{config=parse(read(f));}catch(RuntimeException e){Log.w(TAG,"Invalid channel panel config; trying backup",e);try{config=parse(read(b));}catch(RuntimeException fallbackError){Log.w(TAG,"Invalid channel panel backup; using default",fallbackError);}}if(config==null)config=parse(defaultBytes(c));ensureBingSeed(c,dir,config);writeActiveState(dir,config);return config;}
    /**
     * Works in two passes. First pass: CRLF and lone CR become LF, and split with -1 keeps
     * trailing empty lines in the line count. Control characters other than tab fail. Lines are
     * trimmed, and blank lines or lines starting with ; or # are skipped. [name] opens a known
     * section that has not been seen yet. name=value needs a non-empty key and value and a key
     * known for the current section, used only once. Second pass: defaulted keys are filled in,
     * and every known section and key must be present.
     */
    static ChannelPanelConfig parse(byte[]bytes){if(bytes==null||bytes.length==0||bytes.length>MAX_BYTES)fail(0,"invalid size");String text;try{text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString().replace("\r\n","\n").replace('\r','\n');}catch(CharacterCodingException e){throw new IllegalArgumentException("line 0: invalid UTF-8",e);}String[]lines=text.split("\n",-1);if(lines.length>MAX_LINES)fail(0,"too many lines");LinkedHashMap<String,Map<String,String>>s=new LinkedHashMap<>();HashMap<String,Integer>ln=new HashMap<>();String section=null;for(int i=0;i<lines.length;i++){int line=i+1;String raw=lines[i];for(int c=0;c<raw.length();c++){char ch=raw.charAt(c);if(ch=='\0'||(ch<' '&&ch!='\t'))fail(line,"control character");}String v=raw.trim();if(v.isEmpty()||v.startsWith(";")||v.startsWith("#"))continue;if(v.startsWith("[")&&v.endsWith("]")){section=v.substring(1,v.length()-1);if(!knownSections().contains(section))fail(line,"section");if(s.containsKey(section))fail(line,"duplicate section");s.put(section,new LinkedHashMap<>());ln.put(section,line);}else{if(section==null)fail(line,"key before section");int eq=v.indexOf('=');if(eq<=0||eq==v.length()-1)fail(line,"syntax");String k=v.substring(0,eq).trim(),val=v.substring(eq+1).trim();if(!knownKeys(section).contains(k))fail(line,"key");if(s.get(section).put(k,val)!=null)fail(line,"duplicate key");}}
        // Older files may lack the overlay and progress keys; fill in their defaults before validation.
        for(String n:knownSections()){if(!s.containsKey(n))fail(0,"missing section "+n); if(n.equals("background")){Map<String,String>bg=s.get(n);if(!bg.containsKey("overlay_image"))bg.put("overlay_image","none");if(!bg.containsKey("overlay_opacity"))bg.put("overlay_opacity","100");if(!bg.containsKey("overlay_fit"))bg.put("overlay_fit","cover");if(!bg.containsKey("overlay_position_x"))bg.put("overlay_position_x","50");if(!bg.containsKey("overlay_position_y"))bg.put("overlay_position_y","50");} else if(n.equals("channels.program")){Map<String,String>p=s.get(n);putIfAbsent(p,"show_program_progress","true");putIfAbsent(p,"progress_width_dp","96");putIfAbsent(p,"progress_height_dp","4");putIfAbsent(p,"progress_elapsed_color","#FF39B54A");putIfAbsent(p,"progress_remaining_color","#554A6575");}for(String k:knownKeys(n))if(!s.get(n).containsKey(k))fail(ln.get(n),"missing key "+k);}return new ChannelPanelConfig(s,ln,canonical(s,true));}
    /**
     * Checks each pair of visible top-level rectangles once and reports at the later section's
     * line. The current_program_* children are not in this list. Instead, each visible child needs
     * a visible current that fully contains it, and visible children must not overlap each other.
     */
    private void validateGeometry(Map<String,Integer>l){List<String>top=new ArrayList<>(Arrays.asList("header","channels_title","channels","upcoming_title","upcoming","current_title","current","pip"));for(int i=0;i<top.size();i++){Element a=element(top.get(i));if(!a.visible)continue;for(int j=i+1;j<top.size();j++){Element b=element(top.get(j));if(b.visible&&overlap(a,b))fail(l.get(b.name),"overlap "+a.name+"/"+b.name);}}Element cur=element("current");List<Element>children=new ArrayList<>();for(String n:CURRENT_CHILDREN){Element c=element(n);if(!c.visible)continue;if(!cur.visible||!contains(cur,c))fail(l.get(n),"current child bounds");children.add(c);}for(int i=0;i<children.size();i++)for(int j=i+1;j<children.size();j++)if(overlap(children.get(i),children.get(j)))fail(l.get(children.get(j).name),"current child overlap");}
    /**
     * overlap uses strict comparisons, so rectangles that only share an edge pass: a at x 0 with
     * width 4 and b at x 4 do not overlap, because 4<4 is false. contains lets the child's edges
     * coincide with the parent's.
     */
    private static boolean overlap(Element a,Element b){return a.x<b.x+b.width&&b.x<a.x+a.width&&a.y<b.y+b.height&&b.y<a.y+a.height;}private static boolean contains(Element p,Element c){return c.x>=p.x&&c.y>=p.y&&c.x+c.width<=p.x+p.width&&c.y+c.height<=p.y+p.height;}
    /**
     * getIdentifier returns 0 when no raw resource of that name exists, which is reported as a
     * line-0 error.
     */
    private static byte[] defaultBytes(Context c){int id=c.getResources().getIdentifier("channel_panel_default","raw",c.getPackageName());if(id==0)fail(0,"default resource");try(InputStream in=c.getResources().openRawResource(id)){return read(in);}catch(Exception e){throw new IllegalArgumentException("line 0: default resource",e);}}
    private static byte[] read(File f){try(InputStream in=new FileInputStream(f)){return read(in);}catch(Exception e){throw new IllegalArgumentException("line 0: read",e);}}
    /**
     * Stops as soon as the running total exceeds the limit, so oversize input is not buffered in
     * full. A total exactly equal to the limit is allowed.
     */
    private static byte[] read(InputStream in)throws Exception{return read(in,MAX_BYTES);} private static byte[] read(InputStream in,int limit)throws Exception{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[4096];int n,total=0;while((n=in.read(b))>=0){total+=n;if(total>limit)fail(0,"invalid size");o.write(b,0,n);}return o.toByteArray();}
    /**
     * If the ui directory cannot be created, nothing is written. Writes go in order: the active
     * ini, the two layers, and last the marker file holding the hash plus a newline.
     * writeActiveLayer handles its own errors, so only a failure on the ini or the marker stops
     * this method, and the marker is replaced only after the ini has been written.
     */
    private static void writeActiveState(File dir,ChannelPanelConfig config){File ui=new File(dir,"ui");if(!ui.isDirectory()&&!ui.mkdirs())return;try{writeAtomic(ui,new File(dir,ACTIVE_CONFIG_RELATIVE_PATH),".channel-panel.active.ini.tmp",config.canonicalText.getBytes(StandardCharsets.UTF_8));writeActiveLayer(dir,ui,config.background,config.background.relativePath(),ACTIVE_BACKGROUND_RELATIVE_PATH,".channel-panel-background.active.png.tmp");writeActiveLayer(dir,ui,config.overlayBackground,OVERLAY_RELATIVE_PATH,ACTIVE_OVERLAY_RELATIVE_PATH,".channel-panel-overlay.active.png.tmp");writeAtomic(ui,new File(dir,ACTIVE_RELATIVE_PATH),".channel-panel.active.tmp",(config.sha256+"\n").getBytes(StandardCharsets.US_ASCII));}catch(Exception e){Log.w(TAG,"Unable to persist channel panel active state",e);}}
    /**
     * When the layer is enabled, copies its source image (up to 10 MiB) to the active path, and
     * deletes the active copy if the copy fails. A disabled layer removes any active copy left
     * from an earlier config.
     */
    private static void writeActiveLayer(File dir,File ui,Background layer,String imagePath,String activePath,String temporaryName){File activeFile=new File(dir,activePath);if(layer.enabled()){try{writeAtomic(ui,activeFile,temporaryName,readFileLimited(new File(dir,imagePath),10*1024*1024));}catch(Exception e){Log.w(TAG,"Unable to persist active channel panel layer",e);activeFile.delete();}}else if(activeFile.exists()&&!activeFile.delete()){Log.w(TAG,"Unable to remove active channel panel layer");}}
    /**
     * Runs only when the base layer selects bing.png and ui/bing.png does not exist yet. It writes
     * the bundled image and then a small JSON metadata file. If either write fails, the image is
     * deleted so the next load tries the seed again.
     */
    private static void ensureBingSeed(Context context,File dir,ChannelPanelConfig config){if(!config.background.image.equals("bing.png"))return;File image=new File(dir,BING_BACKGROUND_RELATIVE_PATH);if(image.exists())return;File ui=image.getParentFile();if(ui==null||(!ui.isDirectory()&&!ui.mkdirs()))return;int id=context.getResources().getIdentifier("channel_panel_bing","raw",context.getPackageName());if(id==0){Log.w(TAG,"Bundled Bing seed wallpaper is unavailable");return;}try(InputStream in=context.getResources().openRawResource(id)){writeAtomic(ui,image,".bing.png.seed.tmp",read(in,10*1024*1024));writeAtomic(ui,new File(dir,BING_METADATA_RELATIVE_PATH),".bing-wallpaper.seed.json.tmp","{\"origin\":\"bundled-seed\",\"license\":\"CC0-1.0\",\"generator\":\"tools/generate_bing_seed.py\"}\n".getBytes(StandardCharsets.UTF_8));}catch(Exception e){Log.w(TAG,"Unable to install bundled Bing seed wallpaper",e);image.delete();}}
    /**
     * The same bounded read as read(InputStream,int), but an oversize file fails with a plain size
     * message that the callers catch and log.
     */
    private static byte[] readFileLimited(File file,int limit)throws Exception{try(InputStream input=new FileInputStream(file);ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[4096];int read,total=0;while((read=input.read(buffer))>=0){total+=read;if(total>limit)throw new IllegalArgumentException("size");output.write(buffer,0,read);}return output.toByteArray();}}
    // Writes to a synced temporary file and renames it over the target.
    private static void writeAtomic(File parent,File target,String temp,byte[]bytes)throws Exception{File tmp=new File(parent,temp);try{try(FileOutputStream out=new FileOutputStream(tmp)){out.write(bytes);out.flush();out.getFD().sync();}Os.rename(tmp.getAbsolutePath(),target.getAbsolutePath());}finally{tmp.delete();}}
    /**
     * Rebuilds the text in the fixed section and key order, dropping input order, comments and
     * spacing. When descriptions is true, each section gets a comment line first and the overlay
     * keys get a blank line before them. canonicalValue upper-cases colours and expands #RRGGBB to
     * #FFRRGGBB. It also normalises the nine listed decimal keys through BigDecimal, so 1.500
     * becomes 1.5 and 2.0 becomes 2; other values stay as written.
     */
    private static String canonical(Map<String,Map<String,String>>s,boolean descriptions){StringBuilder b=new StringBuilder("; PeldaLin ChannelListPanel configuration\n");for(String section:knownSections()){if(descriptions)b.append("; [").append(section).append("] — ").append(sectionDescription(section)).append('\n');b.append('[').append(section).append("]\n");for(String k:knownKeys(section)){if(descriptions&&section.equals("background")&&k.equals("overlay_image"))b.append('\n');b.append(k).append('=').append(canonicalValue(k,s.get(section).get(k))).append('\n');}b.append('\n');}return b.toString().trim()+"\n";}private static String sectionDescription(String s){if(s.equals("meta"))return"informacje o wersji schematu konfiguracji wyglądu listy kanałów.";if(s.equals("layout"))return"wspólny grid, marginesy, odstępy i tło całej listy kanałów.";if(s.equals("background"))return"opcjonalne dolne tło PNG i przezroczystą nakładkę nad nim, obie pod kontrolkami listy kanałów.";if(s.equals("header"))return"główny nagłówek listy kanałów.";if(s.equals("channels_title"))return"nagłówek kolumny z nazwami kanałów.";if(s.equals("channels"))return"listę kanałów, fokus oraz kolory pozycji aktywnej i wybranej.";if(s.equals("upcoming_title"))return"nagłówek listy kolejnych audycji.";if(s.equals("upcoming"))return"listę kolejnych audycji dla wybranego kanału.";if(s.equals("current_title"))return"nagłówek szczegółów aktualnej audycji.";if(s.equals("current"))return"kontener szczegółów aktualnej audycji.";if(s.equals("current_program_title"))return"tytuł aktualnie emitowanej audycji.";if(s.equals("current_program_time"))return"godziny rozpoczęcia i zakończenia aktualnej audycji.";if(s.equals("current_program_category"))return"kategorię aktualnie emitowanej audycji.";if(s.equals("current_program_description"))return"opis aktualnie emitowanej audycji.";if(s.equals("pip"))return"obszar obrazu programu w overlayu aktywnego odtwarzania.";if(s.equals("channels.program"))return"rozmieszczenie metadanych i paska postępu audycji w wierszu kanału.";if(s.equals("channels.program.start_time"))return"wygląd godziny rozpoczęcia w wierszu kanału.";if(s.equals("channels.program.current_title"))return"wygląd tytułu audycji w wierszu kanału.";throw new IllegalArgumentException("unknown section description");}private static String canonicalValue(String key,String value){if(key.endsWith("_color")){String color=value.toUpperCase(Locale.ROOT);return color.length()==7?"#FF"+color.substring(1):color;}if(key.equals("x")||key.equals("y")||key.equals("width")||key.equals("height")||key.equals("margin_dp")||key.equals("gap_dp")||key.equals("padding_dp")||key.equals("border_width_dp")||key.equals("font_size_sp"))return new BigDecimal(value).stripTrailingZeros().toPlainString();return value;}
    private static Set<String> knownSections(){return new LinkedHashSet<>(Arrays.asList("meta","layout","background","header","channels_title","channels","upcoming_title","upcoming","current_title","current","current_program_title","current_program_time","current_program_category","current_program_description","pip","channels.program","channels.program.start_time","channels.program.current_title"));}
    /**
     * Rectangle sections share nine base keys. All of them except current add the font keys,
     * channels adds four state colours, and pip adds three video keys. The two channels.program
     * font sections contain only font keys.
     */
    private static Set<String> knownKeys(String s){if(s.equals("meta"))return set("schema");if(s.equals("layout"))return set("columns","rows","margin_dp","gap_dp","padding_dp","background_color","overlay_opacity");if(s.equals("background"))return set("image","opacity","fit","position_x","position_y","overlay_image","overlay_opacity","overlay_fit","overlay_position_x","overlay_position_y");if(s.equals("channels.program"))return set("show_start_time","show_current_title","show_program_progress","progress_width_dp","progress_height_dp","progress_elapsed_color","progress_remaining_color","placement","separator");if(s.equals("channels.program.start_time")||s.equals("channels.program.current_title"))return fontKeys();Set<String>r=new LinkedHashSet<>(Arrays.asList("visible","x","y","width","height","background_color","border_color","border_width_dp","padding_dp"));if(!s.equals("current"))r.addAll(fontKeys());if(s.equals("channels"))r.addAll(Arrays.asList("selected_text_color","selected_background_color","current_text_color","current_background_color"));if(s.equals("pip"))r.addAll(Arrays.asList("aspect_ratio","fit_mode","show_channel_name"));return r;}
    private static Set<String> fontKeys(){return set("font_family","font_size_sp","bold","italic","wrap","max_lines","text_color");}
    private static String require(Map<String,String>s,String k,int l){String v=s.get(k);if(v==null||v.isEmpty())fail(l,"missing "+k);return v;} private static void putIfAbsent(Map<String,String>s,String k,String v){if(!s.containsKey(k))s.put(k,v);}
    /**
     * bool accepts only lowercase true or false. integer rejects non-numeric text and values
     * outside the inclusive min..max range, using the key name as the message.
     */
    private static boolean bool(Map<String,String>s,String k,int l){String v=require(s,k,l);if(v.equals("true"))return true;if(v.equals("false"))return false;fail(l,k);return false;} private static int integer(Map<String,String>s,String k,int min,int max,int l){try{int v=Integer.parseInt(require(s,k,l));if(v<min||v>max)fail(l,k);return v;}catch(NumberFormatException e){fail(l,k);return 0;}}
    /**
     * Requires plain decimal notation with at most three fraction digits, so 0.125 passes but .5,
     * 1. and 1e2 fail before parsing. Both bounds are inclusive.
     */
    private static float decimal(Map<String,String>s,String k,float min,float max,int l){String v=require(s,k,l);if(!v.matches("-?[0-9]+(?:\\.[0-9]{1,3})?"))fail(l,k);try{float f=Float.parseFloat(v);if(!Float.isFinite(f)||f<min||f>max)fail(l,k);return f;}catch(NumberFormatException e){fail(l,k);return 0;}}
    /**
     * color accepts # followed by six or eight hex digits. Six digits get an opaque FF alpha
     * prefix, so #39B54A parses as #FF39B54A, and eight digits go to Color.parseColor unchanged.
     * sha256 masks each byte with 255 so negative bytes still format as two lowercase hex digits,
     * giving 64 characters.
     */
    private static int color(Map<String,String>s,String k,int l){String v=require(s,k,l);if(!v.matches("#[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?"))fail(l,k);return Color.parseColor(v.length()==7?"#FF"+v.substring(1):v);} private static String sha256(byte[]b){try{byte[]d=MessageDigest.getInstance("SHA-256").digest(b);StringBuilder s=new StringBuilder(64);for(byte x:d)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}catch(Exception e){throw new IllegalStateException("SHA-256 unavailable",e);}}
    /**
     * All validation errors go through fail, which produces a message of the form line N: reason
     * and shows negative line numbers as 0.
     */
    private static Set<String>set(String...v){return new LinkedHashSet<>(Arrays.asList(v));}private static void fail(int l,String m){throw new IllegalArgumentException("line "+Math.max(0,l)+": "+m);}
}
