/*
 * Wraps Android SharedPreferences in static helpers that write, read and delete one typed value at
 * a time in a named private preference file. Writers pick the editor call from the runtime class
 * of the value, and readers pick the getter from one of the DATA_* codes, so a key must be read
 * with the code that matches how it was written. Each write or delete is saved synchronously with
 * commit(). Readers fall back to fixed per-type defaults when the context is null or the key is
 * absent, and to null when the read throws.
 */
package apps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ConfigHelper
{
    private static final String TAG = "NMGConfigHelper";
    /**
     * Type codes passed to getSharePref and getCommonSharePref to choose the getter; any other
     * value makes those readers return null.
     */
    public static final int DATA_STRING = 1;
    public static final int DATA_INT = 2;
    public static final int DATA_LONG = 3;
    public static final int DATA_BOOLEAN = 4;
    public static final int DATA_FLOAT = 5;
    /**
     * 获取Bind DeviceName
     *
     * @param ctx   Context
     * @return      可用字符串
     */
    public static String GetBind_DN(Context ctx)
    {
        // Reads the string under PublicData.CURRENT_BIND_ID_ITEM in the "setting" file. The result
        // is "" when the key is missing or ctx is null. It is null if the stored value is not a
        // String, because getSharePref catches the getter's exception and leaves its result null.
        return (String)getSharePref(ctx, "setting", PublicData.CURRENT_BIND_ID_ITEM, DATA_STRING);
    }

    /**
     * 设置配置数值
     *
     * @param context     Context
     * @param configFile 配置文件
     * @param configKey  配置项名称
     * @param configValue配置项值
     * @return           成功或失败
     */
    public static boolean setSharePref( Context context, String configFile,
            String configKey, Object configValue ) {
        // Stays false for a null configValue, in which case nothing is written or committed.
        boolean ret = false;
        SharedPreferences pref = context.getSharedPreferences( configFile,
                Context.MODE_PRIVATE );
        Editor editor = pref.edit();
        if (configValue != null ) {
            ret = true;

            if (configValue != null) Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
            // Types are matched by exact class, so only String, Integer, Boolean, Long and Float
            // are stored. A Double or Short, for example, returns false before anything is
            // committed.
            if( configValue.getClass() == String.class ) {
                Logger.i(TAG, "String.class");
                editor.putString( configKey, (String) configValue );
            }
            else if( configValue.getClass() == Integer.class ) {
                editor.putInt( configKey, (Integer) configValue );
            }
            else if( configValue.getClass() == Boolean.class ) {
                editor.putBoolean( configKey, (Boolean) configValue );
            }
            else if( configValue.getClass() == Long.class ) {
                Logger.i(TAG, "Long.class");
                editor.putLong( configKey, (Long) configValue );
            }
            else if( configValue.getClass() == Float.class ) {
                editor.putFloat( configKey, (Float) configValue );
            }
            else
                return false;

            // commit() writes synchronously. ret records only that the type was recognised, not
            // what commit() reports.
            editor.commit();
        }
        return ret;
    }

    /**
     * 设置配置数值
     *
     * @param context     Context
     * @param configFile 配置文件
     * @param configKey  配置项名称
     * @param configValue配置项值
     * @return           成功或失败
     */
    public static boolean setCommonSharePref( Context context, String configFile,
            String configKey, Object configValue ) {
        // Unlike setSharePref there is no null guard, so configValue must be non-null because
        // getClass() is called on it at once. Unsupported types still return false without
        // committing.
        boolean ret = true;
        SharedPreferences pref = context.getSharedPreferences( configFile,
                Context.MODE_PRIVATE );
        Editor editor = pref.edit();

        Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
        if( configValue.getClass() == String.class ) {
            Logger.i(TAG, "String.class");
            editor.putString( configKey, (String) configValue );
        }
        else if( configValue.getClass() == Integer.class ) {
            editor.putInt( configKey, (Integer) configValue );
        }
        else if( configValue.getClass() == Boolean.class ) {
            editor.putBoolean( configKey, (Boolean) configValue );
        }
        else if( configValue.getClass() == Long.class ) {
            Logger.i(TAG, "Long.class");
            editor.putLong( configKey, (Long) configValue );
        }
        else if( configValue.getClass() == Float.class ) {
            editor.putFloat( configKey, (Float) configValue );
        }
        else
            return false;

        editor.commit();
                 
        return ret;
    }

    /**
     * 删除参数
     * @param context     Context
     * @param configFile 配置文件
     * @param configKey  配置项名称
     * @return           成功或失败
     */
    public static boolean delSharePref(Context context, String configFile, String configKey ) {
        SharedPreferences pref = context.getSharedPreferences( configFile,
                Context.MODE_PRIVATE );
        Editor editor = pref.edit();
        // Removing a key that is absent still commits, and the caller gets whatever commit()
        // reports.
        editor.remove( configKey );
        return editor.commit();
    }

    /**
     * 删除全部文件全部参数
     * @param context     Context
     * @param configFile 配置文件
     * @return           成功或失败
     */
    public static boolean delSharePref(Context context, String configFile) {
        SharedPreferences pref = context.getSharedPreferences( configFile,
                Context.MODE_PRIVATE );
        Editor editor = pref.edit();
        // clear() empties every key of configFile alone; other preference files keep their
        // contents.
        editor.clear();
        return editor.commit();
    }

    /**
     * 获取配置数值
     *
     * @param context     Context
     * @param configFile 配置文件名称
     * @param configKey  配置项名称
     * @param type       配置项数据类型
     */
    public static Object getSharePref( Context context, String configFile,
                                          String configKey, int type ) {
        Object ret = null;
        // Without a context the file cannot be opened, so each known type gets the same default
        // used below for a missing key: "", -1, 0L, false or 0.0f. An unknown type code gives
        // null.
        if( context == null ) {
            if( type == DATA_STRING )
                ret = "";
            else if( type == DATA_INT )
                ret = -1;
            else if( type == DATA_LONG )
                ret = (long)0;
            else if( type == DATA_BOOLEAN )
                ret = false;
            else if( type == DATA_FLOAT )
                ret = 0.0f;
        } else {
            // If the stored value has a different type, the typed getter throws
            // ClassCastException. The empty catch swallows it and ret stays null, so callers
            // casting the result must expect null as well as the defaults.
            try {
                SharedPreferences pref = context.getSharedPreferences( configFile,
                        Context.MODE_PRIVATE );
                // A missing int reads as -1 while missing longs and floats read as 0, so the
                // "absent" value differs by type.
                if( type == DATA_STRING )
                    ret = pref.getString( configKey, "" );
                else if( type == DATA_INT )
                    ret = pref.getInt( configKey, -1 );
                else if( type == DATA_LONG )
                    ret = pref.getLong( configKey, 0 );
                else if( type == DATA_BOOLEAN )
                    ret = pref.getBoolean( configKey, false );
                else if( type == DATA_FLOAT )
                    ret = pref.getFloat( configKey, 0.0f );
            } catch( Exception e ) {

            }
        }
        return ret;
    }
    

    /**
     * Same lookup, defaults and exception handling as getSharePref, step for step, with the same
     * type codes.
     */
    public static Object getCommonSharePref( Context context, String configFile,
            String configKey, int type ) {
        Object ret = null;
        if( context == null ) {
            if( type == DATA_STRING )
                ret = "";
            else if( type == DATA_INT )
                ret = -1;
            else if( type == DATA_LONG )
                ret = (long)0;
            else if( type == DATA_BOOLEAN )
                ret = false;
            else if( type == DATA_FLOAT )
                ret = 0.0f;
        } else {
            try {
                SharedPreferences pref = context.getSharedPreferences( configFile,
                        Context.MODE_PRIVATE );
                if( type == DATA_STRING )
                    ret = pref.getString( configKey, "" );
                else if( type == DATA_INT )
                    ret = pref.getInt( configKey, -1 );
                else if( type == DATA_LONG )
                    ret = pref.getLong( configKey, 0 );
                else if( type == DATA_BOOLEAN )
                    ret = pref.getBoolean( configKey, false );
                else if( type == DATA_FLOAT )
                    ret = pref.getFloat( configKey, 0.0f );
            } catch( Exception e ) {

            }
        }
        return ret;
    }
}
