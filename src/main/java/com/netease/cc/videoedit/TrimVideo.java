/*
 * Wraps native routines for trimming a video, adding or mixing an audio track and merging clips,
 * along with JSON-driven helpers and file clean-up. mergeVideoList builds the JSON that the native
 * merge reads, and mixAudio unpacks a config object into the arguments of mixaudio. The libraries
 * load once, when the class is first initialized, before any native method can be called.
 */
package com.netease.cc.videoedit;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrimVideo {

    //混音配置字段
    //video_path:视频所在路径
    //audio_path:音频所在路径
    //start_time:起点
    //end_time:终点
    //video_volume:视频通道音量
    //audio_volume:音频通道音量
    //loop:循环次数
    //save_path:输出视频保存的路径


    public static final int MERGE_FLAG_NO_AUDIO = 0x1;
    public static final int MERGE_FLAG_NO_VIDEO = 0x2;

    static {
        try {
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("trimvideo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native int trim(String videopath, String outputpath, int starttime, int durtime);
    public native int addaudio(String videopath, String audiopath, String outpath);
    public native int mixaudio(String videopath, String audiopath, String outpath, double vvol, double avol, long starttime, long endtime, int loop);

    //mergeFlags:合成视频选项 MERGE_FLAG_NO_AUDIO:不带音频通道 MERGE_FLAG_NO_VIDEO:不带视频通道
    public native int merge(String jsonStr, String outpath, int mergeFlags);

    /**
     * Three paths [a, b, c] become {"first_file":"a","file_list_array":["b","c"]}; fewer than two
     * paths return false without calling the native code.
     */
    public boolean mergeVideoList(ArrayList<String> inputFiles, String outputFile, int mergeFlags) {
        int count = inputFiles.size();
        if (count < 2) {
            return false;
        }

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("first_file", inputFiles.get(0));
            JSONArray jarr = new JSONArray();
            for (int i = 1; i < count; i++) {
                jarr.put(inputFiles.get(i));
            }
            jobj.put("file_list_array", jarr);
            String strjsn = jobj.toString();

            if (strjsn != "") {
                Log.d("TrimVideo", "==========" + strjsn);
                // The native result is ignored, so true only means the JSON was built and merge
                // was called.
                merge(strjsn, outputFile, mergeFlags);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Results of each deletion are discarded, so missing files are skipped quietly.
     */
    public void deleteTempFile(ArrayList<String> inputFiles)
    {
        for(int i=0; i< inputFiles.size(); i++)
        {
            deleteFile(inputFiles.get(i));
        }
    }

    public boolean deleteFile(String fileName){
        File f = new File(fileName);
        // Returns false for paths that do not exist or that name a directory.
        if(f.exists() && f.isFile()){
            return f.delete();
        }

        return false;
    }

    public String getSDCartPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public int mixAudio(JSONObject config){

        // A null config and a failed parse both return 0, so 0 alone does not say which happened.
        if(config == null)
            return 0;

        try {
            // Each key is required: a missing key or a value of the wrong type throws
            // JSONException, and the method returns 0.
            String videopath = config.getString("video_path");
            String audiopath = config.getString("audio_path");
            String outpath = config.getString("save_path");

            long starttime = config.getLong("start_time");
            long endtime = config.getLong("end_time");

            double vvol = config.getDouble("video_volume");
            double avol = config.getDouble("audio_volume");

            int loop = config.getInt("loop");

            return mixaudio(videopath, audiopath, outpath, vvol, avol, starttime, endtime, loop);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
