/*
 * Exports the app's stored data to an XML file on external storage. createBackupData checks that
 * storage is mounted, makes sure the backup folder and file exist, then builds the whole document
 * in memory with writeXmlTokiko and writes it in one call. writeXmlTokiko joins four fragments,
 * each made by its own XmlSerializer: group, unit and my-list rows read through TokikoDBAccessor
 * cursors, and settings read through SettingsAccessor. The fragment writers wrap their failures in
 * RuntimeException, and createBackupData turns that into the file I/O error code, so such failures
 * reach the caller as a status code rather than an exception.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.MyList;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

import org.xmlpull.v1.XmlSerializer;

/**
 * Has no fields, so one instance can run any number of backups. Each call rereads the database and
 * settings and writes to the same path built from the SettingsBackupActivity constants.
 */
public class BackupFunction {

    public BackupFunction() 
    {

    }
    
    /**
     * create back-up data
     * @param ctx
     * @return mode 0:正常停止 2:SDカードが読み込み専用 3:失敗
     */
    public int createBackupData(Context ctx) {
        // Only Environment.MEDIA_MOUNTED counts as writable. A card that is mounted read-only or
        // removed stops here, before any folder or file is touched.
        if( isSdCardWriteable() == false ) {
            return SettingsBackupActivity.TASK_SD_NOT_MOUNTED; 
        }
        // Null comes back only when the file did not exist and createNewFile failed; an existing
        // file is reused.
        String fileName = createBackupFile();
        if( fileName == null ) {
            return SettingsBackupActivity.TASK_FILE_IO_ERROR;
        }
        FileOutputStream outStream = null;
        OutputStreamWriter writer = null;
        try {
            // Opening a FileOutputStream truncates an existing file, and this happens before the
            // XML is generated. A new backup therefore replaces the old one, and a failure while
            // generating leaves the file empty.
            outStream = new FileOutputStream( fileName );
            // No charset is given, so the platform default encoding is used; on Android that is
            // UTF-8, which matches the declaration that writeXmlTokiko writes.
            writer = new OutputStreamWriter( outStream );
            String xmlStr = writeXmlTokiko( ctx );
            // The full document is built as a string first and then written at once, so nothing
            // reaches the file from a half-built document.
            writer.write( xmlStr );
        }catch( FileNotFoundException e ) {
            e.printStackTrace();
            return SettingsBackupActivity.TASK_FILE_IO_ERROR;
        }catch( IOException e ) {
            e.printStackTrace();
            return SettingsBackupActivity.TASK_FILE_IO_ERROR;
        }catch( RuntimeException e ) {
            e.printStackTrace();
            return SettingsBackupActivity.TASK_FILE_IO_ERROR;
        }finally {
            // Closing the writer flushes its buffer and also closes outStream. A return inside
            // finally replaces any earlier return, so a close failure turns a success into the I/O
            // error code.
            if( writer != null ) {
                try {
                    writer.close();
                }catch( IOException e2 ) {
                    return SettingsBackupActivity.TASK_FILE_IO_ERROR;
                }
            }
        }
        return SettingsBackupActivity.TASK_CREATE_FILE_SUCCESS;
    }


    /**
     * The path is the external storage root + BACKUP_DIR + BACKUP_FILE, joined by plain string
     * concatenation, so any path separators must come from those constants.
     */
    private String createBackupFile() {
        String dirPath = Environment.getExternalStorageDirectory().getPath();
        dirPath += SettingsBackupActivity.BACKUP_DIR;
        File folder = new File( dirPath );
        if( folder.exists() == false ) {
            // mkdir creates only the last folder, and its result is not checked. If it fails,
            // createNewFile below throws and the method returns null.
            folder.mkdir();
        }
        String filePath = dirPath + SettingsBackupActivity.BACKUP_FILE;
        File file = new File( filePath );
        if( file.exists() == false ) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return filePath;
    }


    /**
     * Adds the only XML declaration, because the fragment writers never call startDocument. It
     * then wraps the fragments in one <tokiko> root in the order groups, units, mylists,
     * preference. A table with no rows yields "", so its section is missing entirely rather than
     * written as an empty element.
     */
    private String writeXmlTokiko( Context ctx ) {
        // Starts with room for 1024 * 64 = 65536 chars; larger output simply grows the buffer.
        StringBuffer sb = new StringBuffer( 1024 * 64 );
        sb.append( "<?xml version='1.0' encoding='UTF-8' ?>\n");
        sb.append("<tokiko>\n");
        sb.append( writeXmlGroups( ctx ) );
        sb.append( writeXmlUnits( ctx ) );
        sb.append( writeXmlMylists( ctx ) );
        sb.append( writeXmlPreferences( ctx ) );
        sb.append( "</tokiko>\n" );
        return sb.toString();
    }


    /**
     * Emits one <group> per cursor row with one child element per field; name is left out when
     * null. Returns "" for an empty table. Any exception is rethrown as RuntimeException so
     * createBackupData reports 3.
     */
    private String writeXmlGroups( Context ctx ) {
        XmlSerializer writer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        Cursor c = null;
        try {
            try {
                c = TokikoDBAccessor.queryGroup( ctx );
            // An empty cursor returns here, before setOutput, so no <groups> wrapper is written;
            // the outer finally still closes the cursor.
            if( c.moveToFirst() == false ) {
                return "";
            }
            // setOutput must come before the first tag. Each fragment uses a fresh serializer and
            // StringWriter, so the fragments do not share state.
            writer.setOutput( sw );
            writer.startTag("", "groups" );
            // The "\n" text calls only add line breaks to make the file readable. They become text
            // nodes between elements and are not part of any field value.
            writer.text( "\n" );
            // A do-while is needed because moveToFirst already placed the cursor on the first row;
            // a plain while loop that calls moveToNext first would skip that row.
            do {
                Group g = TokikoDBAccessor.getGroup( c );
                writer.startTag( "", "group" );
                writer.text( "\n" );
                    writer.startTag( "", "_id" );
                        // Numbers are written as decimal strings and booleans as "true" or
                        // "false"; for example, id 12 becomes <_id>12</_id> and useSnooze false
                        // becomes <use_snooze>false</use_snooze>.
                        writer.text( Long.toString( g.id ) );
                    writer.endTag("", "_id" );
                    writer.text( "\n" );
                    writer.startTag( "", "week" );
                        writer.text( Integer.toString( g.week ) );
                    writer.endTag("", "week" );
                    writer.text( "\n" );
                    writer.startTag( "", "manner" );
                        writer.text( Integer.toString( g.manner ) );
                    writer.endTag("", "manner" );
                    writer.text( "\n" );
                    writer.startTag( "", "alarm_mode" );
                        writer.text( Integer.toString( g.alarmMode ) );
                    writer.endTag("", "alarm_mode" );
                    writer.text( "\n" );
                    if( g.name != null ) {
                        writer.startTag( "", "name");
                            writer.text( g.name  );
                        writer.endTag("", "name" );
                        writer.text( "\n" );
                    }
                    writer.startTag( "", "sort_rank" );
                        writer.text( Integer.toString( g.sortRank ) );
                    writer.endTag("", "sort_rank" );
                    writer.text( "\n" );
                    writer.startTag( "", "page" );
                        writer.text( Integer.toString( g.page ) );
                    writer.endTag("", "page" );
                    writer.text( "\n" );
                    writer.startTag( "", "use_snooze" );
                        writer.text( Boolean.toString( g.useSnooze ));
                    writer.endTag("", "use_snooze" );
                    writer.text( "\n" );
                    writer.startTag( "", "snooze_time" );
                        writer.text( Integer.toString( g.snoozeTime ));
                    writer.endTag("", "snooze_time" );
                    writer.text( "\n" );
                    writer.startTag( "", "alarm_timeout" );
                        writer.text( Integer.toString( g.alarmTimeout ));
                    writer.endTag("", "alarm_timeout" );
                    writer.text( "\n" );
                writer.endTag("", "group" );
                writer.text( "\n" );
            }while( c.moveToNext() );
            writer.endTag("", "groups" );
            writer.text( "\n" );
            // endDocument closes any open tags and flushes the serializer into sw. Without it,
            // sw.toString() could return partial output.
            writer.endDocument();
            return sw.toString();
            }catch( Exception e ){
                throw new RuntimeException( e );
            }
        }finally {
            // Runs on every path: the early "" return, the normal return and the wrapped
            // exception.
            if( c != null ) c.close();
        }
    }


    /**
     * Same structure as writeXmlGroups: one <unit> per row, with group_id taken from u.groupId.
     * sound_path, sound_title and name are left out when null; returns "" for an empty table.
     */
    private String writeXmlUnits( Context ctx ) {
        XmlSerializer writer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        Cursor c = null;
        try {
            try {
                c = TokikoDBAccessor.queryUnit( ctx );
            // As with groups, an empty unit table returns "" before any tag is written, so the
            // file has no <units> element.
            if( c.moveToFirst() == false ) {
                return "";
            }
            writer.setOutput( sw );
            writer.startTag("", "units" );
            writer.text( "\n" );
            do {
                Unit u = TokikoDBAccessor.getUnit( c );
                
        writer.startTag( "", "unit" );
        writer.text( "\n" );
            writer.startTag( "", "_id" );
                writer.text( Long.toString( u.id ) );
            writer.endTag("", "_id" );
            writer.text( "\n" );
            writer.startTag( "", "group_id" );
                writer.text( Long.toString( u.groupId ) );
            writer.endTag("", "group_id" );
            writer.text( "\n" );
            writer.startTag( "", "hour" );
                writer.text( Integer.toString( u.hour ) );
            writer.endTag("", "hour" );
            writer.text( "\n" );
            writer.startTag( "", "minute" );
                writer.text( Integer.toString( u.minute ) );
            writer.endTag("", "minute" );
            writer.text( "\n" );
            // Because the element is left out when the value is null, a reader must treat a
            // missing sound_path or sound_title as null rather than as an empty string.
            if( u.soundPath != null ) {
                writer.startTag( "", "sound_path");
                    writer.text( u.soundPath  );
                writer.endTag("", "sound_path" );
                writer.text( "\n" );
            }
            if( u.soundTitle != null ) {
                writer.startTag( "", "sound_title");
                    writer.text( u.soundTitle  );
                writer.endTag("", "sound_title" );
                writer.text( "\n" );
            }
            writer.startTag( "", "volume" );
                writer.text( Integer.toString( u.volume ) );
            writer.endTag("", "volume" );
            writer.text( "\n" );
            writer.startTag( "", "fadein" );
                writer.text( Boolean.toString( u.fadein ) );
            writer.endTag("", "fadein" );
            writer.text( "\n" );
            writer.startTag( "", "vibration" );
                writer.text( Boolean.toString( u.vibration ) );
            writer.endTag("", "vibration" );
            writer.text( "\n" );
            if( u.name != null ) {
                writer.startTag( "", "name" );
                    writer.text( u.name );
                writer.endTag("", "name" );
                writer.text( "\n" );
            }
        writer.endTag("", "unit" );
        writer.text( "\n" );
            }while( c.moveToNext() );
            writer.endTag("", "units" );
            writer.text( "\n" );
            writer.endDocument();
            return sw.toString();
            }catch( Exception e ){
                throw new RuntimeException( e );
            }
        }finally {
            // Closes the unit cursor on every exit path, including the early return and the
            // rethrow.
            if( c != null ) c.close();
        }
    }


    /**
     * Same structure as the other table writers: one <mylist> per row, with uri, album, artist and
     * title always written. Returns "" when the cursor is empty.
     */
    private String writeXmlMylists( Context ctx ) {
        XmlSerializer writer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        Cursor c = null;
        try {
            try {
                c = TokikoDBAccessor.queryMyList( ctx, null );
            // An empty my-list cursor returns "" here, so the mylists section is left out of the
            // file.
            if( c.moveToFirst() == false ) {
                return "";
            }
            writer.setOutput( sw );
            writer.startTag("", "mylists" );
            writer.text( "\n" );
            do {
                MyList m = TokikoDBAccessor.getMyList( c );
        writer.startTag( "", "mylist" );
        writer.text( "\n" );
            writer.startTag( "", "_id" );
                writer.text( Long.toString( m.id ) );
            writer.endTag("", "_id" );
            writer.text( "\n" );
            writer.startTag( "", "uri" );
                writer.text( m.uri );
            writer.endTag("", "uri" );
            writer.text( "\n" );
            writer.startTag( "", "album" );
                writer.text( m.album );
            writer.endTag("", "album" );
            writer.text( "\n" );
            writer.startTag( "", "artist" );
                writer.text( m.artist );
            writer.endTag("", "artist" );
            writer.text( "\n" );
            writer.startTag( "", "title" );
                writer.text( m.title );
            writer.endTag("", "title" );
            writer.text( "\n" );
        writer.endTag("", "mylist" );
        writer.text( "\n" );
            }while( c.moveToNext() );
            writer.endTag("", "mylists" );
            writer.text( "\n" );
            writer.endDocument();
            return sw.toString();
            }catch( Exception e ){
                throw new RuntimeException( e );
            }
        }finally {
            // Closes the my-list cursor on every exit path.
            if( c != null ) c.close();
        }
    }


    /**
     * Unlike the table writers, this never returns "": the <preference> element is always written
     * and holds the current values from SettingsAccessor. Only def_sound_uri and def_sound_title
     * are left out when null; time_format is written with no null check.
     */
    private String writeXmlPreferences( Context ctx ) {
        XmlSerializer writer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            writer.setOutput( sw );
            writer.startTag( "", "preference" );
            writer.text( "\n" );
            boolean snooze = SettingsAccessor.isSnoozeEnabled( ctx );
            writer.startTag( "", "snooze" );
                writer.text( Boolean.toString( snooze ) );
            writer.endTag("", "snooze" );
            writer.text( "\n" );
        
            int snoozetime = SettingsAccessor.getSnoozeTimeMinutes( ctx );
            writer.startTag( "", "snooze_time" );
                writer.text( Integer.toString( snoozetime ) );
            writer.endTag("", "snooze_time" );
            writer.text( "\n" );
        
            int time_out = SettingsAccessor.getAlertTimeoutTime( ctx );
            writer.startTag( "", "time_out" );
                writer.text( Integer.toString( time_out ) );
            writer.endTag("", "time_out" );
            writer.text( "\n" );
        
            // The value is whatever isNotDisplayedInTimeSignal returns, stored under
            // not_display_in_timesignal.
            boolean not_disp_timesignal = SettingsAccessor.isNotDisplayedInTimeSignal( ctx );
            writer.startTag( "", "not_display_in_timesignal" );
                writer.text( Boolean.toString( not_disp_timesignal ) );
            writer.endTag("", "not_display_in_timesignal" );
            writer.text( "\n" );

            boolean advanced_mode = SettingsAccessor.isAdvancedMode( ctx );
            writer.startTag( "", "advanced_mode" );
                writer.text( Boolean.toString( advanced_mode ) );
            writer.endTag("", "advanced_mode" );
            writer.text( "\n" );

            String def_sound_uri = SettingsAccessor.getDefaultSoundUri( ctx );
            // Leaving the element out is how a null default sound URI is recorded, so its absence
            // in the file stands for null.
            if( def_sound_uri != null ) {
                writer.startTag( "", "def_sound_uri" );
                    writer.text( def_sound_uri );
                writer.endTag("", "def_sound_uri" );
                writer.text( "\n" );
            }
    
            String def_sound_title = SettingsAccessor.getDefaultSoundTitle( ctx );
            if( def_sound_title != null ) {
                writer.startTag( "", "def_sound_title" );
                    writer.text( def_sound_title );
                writer.endTag("", "def_sound_title" );
                writer.text( "\n" );
            }

            int def_volume = SettingsAccessor.getDefaultVolume( ctx );
            writer.startTag( "", "def_volume" );
                writer.text( Integer.toString( def_volume ) );
            writer.endTag("", "def_volume" );
            writer.text( "\n" );

            String  time_format = SettingsAccessor.getTimeDisplayFormat( ctx );
            writer.startTag( "", "time_format" );
                writer.text( time_format );
            writer.endTag("", "time_format" );
            writer.text( "\n" );

            // The notification type id is stored under the element name enable_disp.
            int enable_disp = SettingsAccessor.getNotificationTypeId( ctx );
            writer.startTag( "", "enable_disp" );
                writer.text( Integer.toString( enable_disp ) );
            writer.endTag("", "enable_disp" );
            writer.text( "\n" );

            boolean auto_play = SettingsAccessor.isAutoPlayEnabled( ctx );
            writer.startTag( "", "auto_play" );
                writer.text( Boolean.toString( auto_play ) );
            writer.endTag("", "auto_play" );
            writer.text( "\n" );
        
            writer.endTag("", "preference" );
            writer.text( "\n" );
            writer.endDocument();
            return sw.toString();
        }catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }
    
    /**
     * Checks only the mount state, not free space or permissions. For example,
     * MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED gives false. The method is public and static, so it
     * can be called without a BackupFunction instance.
     */
    public static boolean isSdCardWriteable() {
        String state = Environment.getExternalStorageState();
        if( state.equals( Environment.MEDIA_MOUNTED ) )  {
            return true;
        }else {
            return false;
        }
    }
}
