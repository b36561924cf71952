/*
 * Carries the details of an available app update and can write them to the private
 * SharedPreferences file named "version". Each field goes under a key that matches its field name.
 */
package com.evnovio.fdoctor.model;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionRet {
    public int versionid;//更新版本编号
    public String versions;//更新版本号串
    public String name;//版本名称
    public String bewrite;//描述
    public boolean isupdate;//是否强行更新
    public String urltype;//升级方式
    public String url;

    public VersionRet(){
    }

    @Override
    public String toString() {
        return "VersionRet: "+"versionid="+versionid+"versions="+versions+"name="+name+"bewrite="+bewrite+"isupdate="+isupdate
                +"urltype="+urltype+"url="+url;
    }

    /**
     * Only stages the values on the given editor. Nothing is stored until the caller commits or
     * applies it.
     */
    public void savePreference(SharedPreferences.Editor editor){
        editor.putInt("versionid",versionid);
        editor.putString("versions",versions);
        editor.putString("name", name);
        editor.putString("bewrite", bewrite);
        editor.putBoolean("isupdate", isupdate);
        editor.putString("urltype", urltype);
        editor.putString("url", url);
    }
    public void savePreference(Context context){
        SharedPreferences preference = context.getSharedPreferences("version",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        savePreference(editor);
        // commit writes synchronously and blocks the calling thread until the values are stored.
        editor.commit();
    }

    public void loadPreference(SharedPreferences preference){}
    public void loadPreference(Context context){
    }

}
