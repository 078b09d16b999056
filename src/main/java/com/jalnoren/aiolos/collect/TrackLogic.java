/*
 * Collects user-tracking records as FlowTrackingBean objects and appends them to a track.cache
 * file in the app's files directory, one JSON array per flush. addTrack and addTrackWithExtras
 * queue a bean stamped with the current time and app version. flush or flushTracks writes every
 * queued bean as one line and then clears the queue. readTracksFromFile merges all lines back into
 * a single JSONArray, and clearFile empties the file. createCacheFile must have run with a context
 * before anything is written; a first-startup time and a post-acted flag are kept in preferences.
 */
package com.jalnoren.aiolos.collect;

import android.content.Context;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.pojo.FlowTrackingBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.FileUtils;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 介绍：活跃统计、用户追踪
 */
public class TrackLogic {
    private static final TrackLogic instance = new TrackLogic();
    private File cacheFile;

    private CopyOnWriteArrayList<FlowTrackingBean> pendingTracks = new CopyOnWriteArrayList<>();
    private ArrayList<FlowTrackingBean> allTracks = new ArrayList<>();

    private String cacheFileName = "track.cache";
    private String firstStartupKey = "tracklogic_firststartup";
    private String postActedKey = "tracklogic_postActed";

    private TrackLogic() {
    }

    /**
     * Runs at most once. After cacheFile is set, later calls return at once; without a context it
     * stays null, so a later call can try again.
     */
    private void initCacheFile() throws IOException {
        if (cacheFile != null) {
            return;
        }
        Context context = AppInfo.getContext();
        if (context == null) {
            return;
        }
        File dir = context.getFilesDir();
        cacheFile = new File(dir, cacheFileName);
        if (!cacheFile.exists()) {
            cacheFile.createNewFile();
        }
    }

    /**
     * 落地
     */
    private synchronized void flushToFile() {
        try {
            if (pendingTracks == null || pendingTracks.size() <= 0) {
                return;
            }
            JSONArray tracks = new JSONArray();
            for (FlowTrackingBean bean : pendingTracks) {
                JSONObject json = new JSONObject();
                json.put("tr1", bean.getSourceTrackArg1());
                json.put("tr2", bean.getSourceTrackArg2());
                json.put("stc", bean.getSourceTrackedTime());
                json.put("aim", bean.getAims());
                json.put("aic", bean.getAimsActiveType());
                // tcs is written only when non-empty, so readers must treat it as optional.
                String tcsValue = bean.getAimsTrackCsValue();
                if (tcsValue != null
                        && !"".equals(tcsValue)) {
                    json.put("tcs", tcsValue);
                }
                json.put("spv", bean.getAppVersion());
                tracks.put(json);
            }
            // Pending beans are cleared even when there is no cache file yet, so tracks flushed
            // before createCacheFile are not kept.
            if (cacheFile != null) {
                // Each flush adds one line holding a JSON array, such as [{...},{...}], and
                // readTracksFromFile depends on this line format.
                FileUtils.appendLine(cacheFile, tracks.toString(), true);
            }
            pendingTracks.clear();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 获得自身实例
     */
    public static synchronized TrackLogic getInstance() {
        return instance;
    }

    /**
     * 添加一条追踪数据
     *
     * @param aims            目标数据
     */
    public synchronized void addTrack(String sourceTrackArg1, String sourceTrackArg2, String aims) {
        // Only aims is set, so aimsActiveType and tcs keep FlowTrackingBean's defaults for these
        // records.
        try {
            String sourceTrackedTime = "" + TimeUtil.getCurrentTime();
            FlowTrackingBean bean = new FlowTrackingBean();
            bean.setSourceTrackArg1(sourceTrackArg1);
            bean.setSourceTrackArg2(sourceTrackArg2);
            bean.setSourceTrackedTime(sourceTrackedTime);
            bean.setAppVersion(AiolosConfig.appVersion);

            bean.setAims(aims);
            pendingTracks.add(bean);
            allTracks.add(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 将所有 活跃统计 缓存到文件
     */
    public void flush() {
        try {
            flushToFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flushTracks() {
        try {
            flushToFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从文件中读取追踪列表, 并解析为 JSONArray
     * 没有数据时返回 null
     */
    public JSONArray readTracksFromFile() {
        try {
            String localTracksString = "";
            if (cacheFile != null) {
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                StringBuilder sb = new StringBuilder();
                String line;
                // Dropping each line's first and last character strips its brackets. For example,
                // lines [{a}] and [{b},{c}] become "{a},{b},{c}," before the final comma is cut.
                // An empty file yields "" and so null.
                while ((line = br.readLine()) != null) {
                    // Each line is one JSON array written by flushToFile. The lines' elements are
                    // joined with commas into one array.
                    sb.append(line, 1, line.length() - 1);
                    sb.append(",");
                }
                br.close();
                localTracksString = sb.toString();
            }
            if (!"".equals(localTracksString)) {
                return new JSONArray("[" + localTracksString.substring(0, localTracksString.length() - 1) + "]");
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void createCacheFile() {
        try {
            initCacheFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void markPostActed(Context context) {
        PrefsUtils.setBooleanIn(context, postActedKey, true);
    }

    /**
     * 保存首次启动时间
     */
    public void saveFirstStartupTime(Context context) {
        // Stores the current time on every call, replacing any earlier value.
        PrefsUtils.setLongIn(context, firstStartupKey, TimeUtil.getCurrentTime());
    }

    /**
     * 添加一条追踪数据
     *
     * @param extraInfo       自定义存储数据
     */
    public synchronized void addTrackWithExtras(String sourceTrackArg1, String sourceTrackArg2, Map<String, String> extraInfo) {
        try {
            String sourceTrackedTime = "" + TimeUtil.getCurrentTime();

            FlowTrackingBean bean = new FlowTrackingBean();
            bean.setSourceTrackArg1(sourceTrackArg1);
            bean.setSourceTrackArg2(sourceTrackArg2);
            bean.setSourceTrackedTime(sourceTrackedTime);
            bean.setAppVersion(AiolosConfig.appVersion);

            if (extraInfo != null && extraInfo.size() > 0) {
                for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                    // The tcs entry is stored separately. Every other entry overwrites aims and
                    // aimsActiveType, so with several such entries the last one in map iteration
                    // order is kept.
                    if ("tcs".equals(entry.getKey())) {
                        bean.setAimsTrackCsValue(entry.getValue());
                        continue;
                    }
                    bean.setAims(entry.getKey());
                    bean.setAimsActiveType(entry.getValue());
                }
            }

            pendingTracks.add(bean);
            allTracks.add(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearFile() {
        try {
            if (cacheFile != null) {
                // Opening a FileWriter without append truncates the file, so writing "" leaves it
                // empty while the file itself remains.
                FileWriter fileWriter = new FileWriter(cacheFile);
                fileWriter.write("");
                fileWriter.flush();
                fileWriter.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean isPostActed(Context context) {
        // Returns false until markPostActed has stored true under the same key.
        return PrefsUtils.getBooleanIn(context, postActedKey, false);
    }

    /**
     * 不声明地抛出受检异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Lets checked IOException and JSONException leave the flush, read and clear methods
        // unwrapped. flush and flushTracks catch them as Exception.
        throw (T) thrown;
    }
}
