/*
 * Resolves file types to icon resource IDs through three static lookup tables, filled by static
 * initializer blocks when the class is first loaded. getIconForMimeType checks the general MIME
 * table, then the table of app-specific MIME types. It falls back to R.drawable.file_icon_default
 * when neither table holds the exact string. The extension table is filled the same way but is not
 * read by getIconForMimeType, so callers look it up directly. All three maps are public, mutable
 * and shared, so an entry added or removed by any caller changes the result of every later lookup.
 */
package unnamed;

import java.util.HashMap;
import com.allara.teamwork.R;

/**
 * Each static block must stay below the declaration of the map it fills. Java runs static
 * initializers in textual order, and a block placed above its field would not compile because it
 * would read the field before the field is declared.
 */
public class FileIconMap {
    /**
     * Keys are bare lowercase extensions with no leading dot, and HashMap lookup is exact and
     * case-sensitive. A caller must strip the dot and lower-case the extension first: "PDF" or
     * ".pdf" finds nothing, and get returns null. Unlike the other two tables, the values are
     * written as integer literals rather than R.drawable fields.
     */
    static public HashMap<String, Integer> extensionIcons = new HashMap<>();
    static{
        // Only the keys listed here are present. An unlisted extension such as png makes get
        // return null, so callers need their own fallback.
        extensionIcons.put("pdf", 2131624054);
        extensionIcons.put("zip", 2131624059);
        extensionIcons.put("txt", 2131624057);
        // psd and ai each get a value of their own here, while the MIME tables below send
        // Photoshop types to the image icon.
        extensionIcons.put("psd", 2131624056);
        extensionIcons.put("ai", 2131624051);
        extensionIcons.put("doc", 2131624053);
        // docx reuses the value given to doc, as xlsx does for xls and pptx for ppt, so the older
        // and newer formats of each family resolve to the same value. Change both lines of a pair
        // together to keep them matched.
        extensionIcons.put("docx", 2131624053);
        extensionIcons.put("xls", 2131624058);
        extensionIcons.put("xlsx", 2131624058);
        extensionIcons.put("ppt", 2131624055);
        extensionIcons.put("pptx", 2131624055);
    }

    /**
     * This is the main MIME table, checked first by getIconForMimeType. Keys are full type/subtype
     * strings with no parameters. A value such as text/plain; charset=utf-8 therefore misses and
     * ends on the default icon unless the caller strips everything from the semicolon on. A put on
     * an existing key replaces the earlier value, so a key listed twice would keep its last value.
     */
    static public HashMap<String, Integer> mimeIcons = new HashMap<>();

    static{
        //ZIP
        mimeIcons.put("application/x-7z-compressed", R.drawable.filetype_zip);
        // Archive formats beyond zip itself, including 7z, gzip and rar, share the zip icon. Both
        // the application/ and multipart/ spellings are listed because lookups match only exact
        // strings.
        mimeIcons.put("application/x-compressed", R.drawable.filetype_zip);
        mimeIcons.put("application/x-gzip", R.drawable.filetype_zip);
        mimeIcons.put("multipart/x-gzip", R.drawable.filetype_zip);
        mimeIcons.put("application/x-rar-compressed", R.drawable.filetype_zip);
        mimeIcons.put("application/x-zip-compressed", R.drawable.filetype_zip);
        mimeIcons.put("application/zip", R.drawable.filetype_zip);
        mimeIcons.put("multipart/x-zip", R.drawable.filetype_zip);
        //PDF
        mimeIcons.put("application/pdf", R.drawable.filetype_pdf);
        // Both the plain and the x- prefixed PDF type are listed, so either spelling resolves to
        // the same icon.
        mimeIcons.put("application/x-pdf", R.drawable.filetype_pdf);
        //OFFICE
        mimeIcons.put("application/msword", R.drawable.filetype_doc);
        // Word, PowerPoint and Excel types all map to filetype_doc, so a MIME lookup cannot tell
        // these families apart, although extensionIcons gives each family a different value.
        mimeIcons.put("application/mspowerpoint", R.drawable.filetype_doc);
        mimeIcons.put("application/vnd.ms-powerpoint", R.drawable.filetype_doc);
        mimeIcons.put("application/powerpoint", R.drawable.filetype_doc);
        mimeIcons.put("application/x-mspowerpoint", R.drawable.filetype_doc);
        mimeIcons.put("application/excel", R.drawable.filetype_doc);
        mimeIcons.put("application/x-excel", R.drawable.filetype_doc);
        mimeIcons.put("application/x-msexcel", R.drawable.filetype_doc);
        mimeIcons.put("application/vnd.ms-excel", R.drawable.filetype_doc);
        // The spreadsheet type is the only Office Open XML type listed. The word-processing and
        // presentation OOXML types are absent, so files reported with those types get
        // file_icon_default.
        mimeIcons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.filetype_doc);
        //TEXT
        mimeIcons.put("text/vnd.abc", R.drawable.filetype_doc);
        // Markup, source code, shell scripts and tabular text all share the document icon with
        // plain text.
        mimeIcons.put("text/html", R.drawable.filetype_doc);
        mimeIcons.put("text/x-audiosoft-intra", R.drawable.filetype_doc);
        mimeIcons.put("text/x-asm", R.drawable.filetype_doc);
        mimeIcons.put("text/asp", R.drawable.filetype_doc);
        mimeIcons.put("text/plain", R.drawable.filetype_doc);
        mimeIcons.put("text/x-c", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.csh", R.drawable.filetype_doc);
        mimeIcons.put("text/css", R.drawable.filetype_doc);
        mimeIcons.put("text/csv", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.elisp", R.drawable.filetype_doc);
        mimeIcons.put("text/x-setext", R.drawable.filetype_doc);
        mimeIcons.put("text/x-fortran", R.drawable.filetype_doc);
        mimeIcons.put("text/vnd.fmi.flexstor", R.drawable.filetype_doc);
        mimeIcons.put("text/x-h", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script", R.drawable.filetype_doc);
        mimeIcons.put("text/x-component", R.drawable.filetype_doc);
        mimeIcons.put("text/webviewhtml", R.drawable.filetype_doc);
        mimeIcons.put("text/x-java-source", R.drawable.filetype_doc);
        mimeIcons.put("text/javascript", R.drawable.filetype_doc);
        mimeIcons.put("text/ecmascript", R.drawable.filetype_doc);
        // Script types under application/ are grouped with the text types, so JavaScript and
        // ECMAScript resolve to the document icon under every listed spelling.
        mimeIcons.put("application/x-javascript", R.drawable.filetype_doc);
        mimeIcons.put("application/javascript", R.drawable.filetype_doc);
        mimeIcons.put("application/ecmascript", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.ksh", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.lisp", R.drawable.filetype_doc);
        mimeIcons.put("text/x-la-asf", R.drawable.filetype_doc);
        mimeIcons.put("text/x-m", R.drawable.filetype_doc);
        mimeIcons.put("text/mcf", R.drawable.filetype_doc);
        mimeIcons.put("text/x-pascal", R.drawable.filetype_doc);
        mimeIcons.put("text/pascal", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.perl", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.perl-module", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.phyton", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.rexx", R.drawable.filetype_doc);
        mimeIcons.put("text/richtext", R.drawable.filetype_doc);
        mimeIcons.put("text/vnd.rn-realtext", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.guile", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.scheme", R.drawable.filetype_doc);
        mimeIcons.put("text/sgml", R.drawable.filetype_doc);
        mimeIcons.put("text/x-sgml", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.sh", R.drawable.filetype_doc);
        mimeIcons.put("text/x-server-parsed-html", R.drawable.filetype_doc);
        mimeIcons.put("text/x-speech", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.tcl", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.tcsh", R.drawable.filetype_doc);
        mimeIcons.put("application/plain", R.drawable.filetype_doc);
        mimeIcons.put("text/tab-separated-values", R.drawable.filetype_doc);
        mimeIcons.put("text/x-uil", R.drawable.filetype_doc);
        mimeIcons.put("text/uri-list", R.drawable.filetype_doc);
        mimeIcons.put("application/i-deas", R.drawable.filetype_doc);
        mimeIcons.put("text/x-uuencode", R.drawable.filetype_doc);
        mimeIcons.put("text/x-vcalendar", R.drawable.filetype_doc);
        mimeIcons.put("text/vnd.wap.wml", R.drawable.filetype_doc);
        mimeIcons.put("text/vnd.wap.wmlscript", R.drawable.filetype_doc);
        mimeIcons.put("text/scriplet", R.drawable.filetype_doc);
        // Only text/xml is listed. application/xml is absent and resolves to the default icon.
        mimeIcons.put("text/xml", R.drawable.filetype_doc);
        mimeIcons.put("text/x-script.zsh", R.drawable.filetype_doc);
        //IMAGE
        mimeIcons.put("image/x-jg", R.drawable.filetype_img);
        // Raster formats, along with some drawing and fax formats such as the dwg and g3fax types,
        // all use the generic image icon.
        mimeIcons.put("image/bmp", R.drawable.filetype_img);
        mimeIcons.put("image/x-windows-bmp", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.dwg", R.drawable.filetype_img);
        mimeIcons.put("image/x-dwg", R.drawable.filetype_img);
        mimeIcons.put("image/florian", R.drawable.filetype_img);
        mimeIcons.put("image/fif", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.fpx", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.net-fpx", R.drawable.filetype_img);
        mimeIcons.put("image/g3fax", R.drawable.filetype_img);
        mimeIcons.put("image/gif", R.drawable.filetype_img);
        mimeIcons.put("image/x-icon", R.drawable.filetype_img);
        mimeIcons.put("image/ief", R.drawable.filetype_img);
        mimeIcons.put("image/jpeg", R.drawable.filetype_img);
        mimeIcons.put("image/pjpeg", R.drawable.filetype_img);
        mimeIcons.put("image/x-jps", R.drawable.filetype_img);
        mimeIcons.put("image/jutvision", R.drawable.filetype_img);
        mimeIcons.put("image/vasa", R.drawable.filetype_img);
        mimeIcons.put("image/naplps", R.drawable.filetype_img);
        mimeIcons.put("image/x-niff", R.drawable.filetype_img);
        mimeIcons.put("image/x-portable-bitmap", R.drawable.filetype_img);
        mimeIcons.put("image/x-pict", R.drawable.filetype_img);
        mimeIcons.put("image/x-pcx", R.drawable.filetype_img);
        mimeIcons.put("image/x-portable-graymap", R.drawable.filetype_img);
        mimeIcons.put("image/x-portable-greymap", R.drawable.filetype_img);
        mimeIcons.put("image/pict", R.drawable.filetype_img);
        mimeIcons.put("image/x-xpixmap", R.drawable.filetype_img);
        mimeIcons.put("image/x-portable-anymap", R.drawable.filetype_img);
        mimeIcons.put("image/x-portable-pixmap", R.drawable.filetype_img);
        mimeIcons.put("image/png", R.drawable.filetype_img);
        // Photoshop types map to the image icon here, while extensionIcons keeps a separate value
        // for psd. The same file can therefore get different results depending on which table a
        // caller uses.
        mimeIcons.put("image/vnd.adobe.photoshop", R.drawable.filetype_img);
        mimeIcons.put("application/x-photoshop", R.drawable.filetype_img);
        mimeIcons.put("application/photoshop", R.drawable.filetype_img);
        mimeIcons.put("application/psd", R.drawable.filetype_img);
        mimeIcons.put("image/psd", R.drawable.filetype_img);
        // This quicktime type is an image/ type, so it takes the image icon, while video/quicktime
        // below takes the video icon.
        mimeIcons.put("image/x-quicktime", R.drawable.filetype_img);
        mimeIcons.put("image/cmu-raster", R.drawable.filetype_img);
        mimeIcons.put("image/x-cmu-raster", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.rn-realflash", R.drawable.filetype_img);
        mimeIcons.put("image/x-rgb", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.rn-realpix", R.drawable.filetype_img);
        mimeIcons.put("image/tiff", R.drawable.filetype_img);
        mimeIcons.put("image/x-tiff", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.wap.wbmp", R.drawable.filetype_img);
        mimeIcons.put("image/x-xbitmap", R.drawable.filetype_img);
        mimeIcons.put("image/x-xbm", R.drawable.filetype_img);
        mimeIcons.put("image/xbm", R.drawable.filetype_img);
        mimeIcons.put("image/vnd.xiff", R.drawable.filetype_img);
        mimeIcons.put("image/xpm", R.drawable.filetype_img);
        mimeIcons.put("image/x-xwd", R.drawable.filetype_img);
        mimeIcons.put("image/x-xwindowdump", R.drawable.filetype_img);
        //AUDIO
        mimeIcons.put("audio/aac", R.drawable.filetype_audio);
        // Every audio type here shares one icon. Only the exact strings listed match, so a type
        // such as audio/flac falls through to the default.
        mimeIcons.put("audio/aiff", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-aiff", R.drawable.filetype_audio);
        mimeIcons.put("audio/basic", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-au", R.drawable.filetype_audio);
        mimeIcons.put("audio/make", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-gsm", R.drawable.filetype_audio);
        mimeIcons.put("audio/it", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-jam", R.drawable.filetype_audio);
        mimeIcons.put("audio/midi", R.drawable.filetype_audio);
        mimeIcons.put("audio/nspaudio", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-nspaudio", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-liveaudio", R.drawable.filetype_audio);
        mimeIcons.put("audio/mpeg", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-mpequrl", R.drawable.filetype_audio);
        mimeIcons.put("audio/mp4", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-mid", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-midi", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-vnd.audioexplosion.mjuicemediafile", R.drawable.filetype_audio);
        mimeIcons.put("audio/mod", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-mod", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-mpeg", R.drawable.filetype_audio);
        mimeIcons.put("audio/mpeg3", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-mpeg-3", R.drawable.filetype_audio);
        mimeIcons.put("audio/mp3", R.drawable.filetype_audio);
        mimeIcons.put("audio/ogg", R.drawable.filetype_audio);
        mimeIcons.put("audio/make.my.funk", R.drawable.filetype_audio);
        mimeIcons.put("audio/vnd.qcelp", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-pn-realaudio", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-pn-realaudio-plugin", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-realaudio", R.drawable.filetype_audio);
        mimeIcons.put("audio/mid", R.drawable.filetype_audio);
        mimeIcons.put("audio/s3m", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-psid", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-adpcm", R.drawable.filetype_audio);
        mimeIcons.put("audio/tsp-audio", R.drawable.filetype_audio);
        mimeIcons.put("audio/tsplayer", R.drawable.filetype_audio);
        mimeIcons.put("audio/voc", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-voc", R.drawable.filetype_audio);
        mimeIcons.put("audio/voxware", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-twinvq-plugin", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-twinvq", R.drawable.filetype_audio);
        mimeIcons.put("audio/wav", R.drawable.filetype_audio);
        mimeIcons.put("audio/x-wav", R.drawable.filetype_audio);
        // audio/webm takes the audio icon. There is no video/webm entry, so WebM video reported as
        // video/webm gets the default icon.
        mimeIcons.put("audio/webm", R.drawable.filetype_audio);
        mimeIcons.put("audio/xm", R.drawable.filetype_audio);
        //VIDEO
        mimeIcons.put("video/3gpp", R.drawable.attach_media_video);
        mimeIcons.put("video/animaflex", R.drawable.attach_media_video);
        mimeIcons.put("video/x-ms-asf", R.drawable.attach_media_video);
        // Some application/ types, such as this one and the mpegURL playlist type, are grouped
        // with video and take the video icon.
        mimeIcons.put("application/x-mplayer2", R.drawable.attach_media_video);
        mimeIcons.put("video/x-ms-asf-plugin", R.drawable.attach_media_video);
        mimeIcons.put("application/x-troff-msvideo", R.drawable.attach_media_video);
        mimeIcons.put("video/avi", R.drawable.attach_media_video);
        mimeIcons.put("video/msvideo", R.drawable.attach_media_video);
        mimeIcons.put("video/x-msvideo", R.drawable.attach_media_video);
        mimeIcons.put("video/avs-video", R.drawable.attach_media_video);
        mimeIcons.put("video/x-dv", R.drawable.attach_media_video);
        mimeIcons.put("video/dl", R.drawable.attach_media_video);
        mimeIcons.put("video/x-dl", R.drawable.attach_media_video);
        mimeIcons.put("video/fli", R.drawable.attach_media_video);
        mimeIcons.put("video/x-fli", R.drawable.attach_media_video);
        mimeIcons.put("video/x-flv", R.drawable.attach_media_video);
        mimeIcons.put("video/x-atomic3d-feature", R.drawable.attach_media_video);
        mimeIcons.put("video/gl", R.drawable.attach_media_video);
        mimeIcons.put("video/x-gl", R.drawable.attach_media_video);
        mimeIcons.put("video/x-isvideo", R.drawable.attach_media_video);
        mimeIcons.put("video/mpeg", R.drawable.attach_media_video);
        mimeIcons.put("application/x-mpegURL", R.drawable.attach_media_video);
        mimeIcons.put("video/x-motion-jpeg", R.drawable.attach_media_video);
        mimeIcons.put("video/quicktime", R.drawable.attach_media_video);
        mimeIcons.put("video/x-sgi-movie", R.drawable.attach_media_video);
        mimeIcons.put("video/x-mpeg", R.drawable.attach_media_video);
        mimeIcons.put("video/x-mpeq2a", R.drawable.attach_media_video);
        mimeIcons.put("video/mp4", R.drawable.attach_media_video);
        mimeIcons.put("video/x-qtc", R.drawable.attach_media_video);
        mimeIcons.put("video/vnd.rn-realvideo", R.drawable.attach_media_video);
        mimeIcons.put("video/x-scm", R.drawable.attach_media_video);
        // Key case is kept exactly as written, so this entry matches only the uppercase MP2T
        // spelling.
        mimeIcons.put("video/MP2T", R.drawable.attach_media_video);
        mimeIcons.put("video/vdo", R.drawable.attach_media_video);
        mimeIcons.put("video/vivo", R.drawable.attach_media_video);
        mimeIcons.put("video/vnd.vivo", R.drawable.attach_media_video);
        mimeIcons.put("video/vosaic", R.drawable.attach_media_video);
        mimeIcons.put("video/x-ms-wmv", R.drawable.attach_media_video);
        mimeIcons.put("video/x-amt-demorun", R.drawable.attach_media_video);
        mimeIcons.put("video/x-amt-showrun", R.drawable.attach_media_video);
        //OTHER
        mimeIcons.put("text/calendar", R.drawable.attach_doc_other);
        mimeIcons.put("Application/octet-stream", R.drawable.attach_doc_other);
    }

    /**
     * This table is kept apart from mimeIcons and checked only after mimeIcons misses, so an
     * app-specific type that also appeared in mimeIcons would get the mimeIcons value. Keys come
     * from the TeamworkMimeTypes constants, so the strings match wherever those constants are
     * used.
     */
    static public HashMap<String, Integer> teamworkIcons = new HashMap<>();

    static{
        // Both app-specific types map to filetype_ai, a drawable that neither of the other tables
        // in this file uses.
        teamworkIcons.put(TeamworkMimeTypes.TW_FORM_MIME, R.drawable.filetype_ai);
        teamworkIcons.put(TeamworkMimeTypes.TW_ARTICLE_MIME, R.drawable.filetype_ai);
    }

    /**
     * Returns a drawable ID for an exact MIME string and never returns null. For example,
     * video/mp4 is found in mimeIcons and gives attach_media_video. application/tw-form misses
     * mimeIcons, is found in teamworkIcons and gives filetype_ai. image/PNG misses both tables
     * because matching is case-sensitive, so it gives file_icon_default.
     */
    static public int getIconForMimeType(String mimeType){
        int iconId;
        // A null mimeType is accepted: HashMap.get(null) returns null here because no null key is
        // stored, so the lookup falls through to the default.
        Integer _iconId = mimeIcons.get(mimeType);
        if(_iconId == null){
            // The second table is checked only when the first has no entry.
            _iconId = teamworkIcons.get(mimeType);
        }
        if(_iconId == null){
            // Reached when neither table has the key.
            iconId = R.drawable.file_icon_default;
        }
        else{
            // Unboxing happens only after the null check, so it cannot throw NullPointerException.
            iconId = _iconId;
        }
        return iconId;
    }


}
