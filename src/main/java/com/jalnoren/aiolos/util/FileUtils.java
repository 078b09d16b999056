/*
 * Reads and writes line-based files in the app's private files directory. All methods synchronize
 * on the FileUtils class, so reads, appends and clears from different threads run one at a time,
 * and readLines can call clearFile while already holding the lock. Lines are checked by
 * LineValidator on read. IOExceptions from creating, closing or clearing a file are rethrown
 * unchecked through sneakyThrow.
 */
package com.jalnoren.aiolos.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 文件工具类，提供线程安全的文件读写和清理。
 */
public class FileUtils {

    /**
     * 获取或创建指定名称的文件。
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 对应的 File 对象，context 为空时返回 null
     */
    public static synchronized File getFile(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        File root = context.getFilesDir();
        File reportFile = new File(root, fileName);
        // A missing file is created empty, so callers always get a file that exists unless
        // creation throws.
        if (!reportFile.exists()) {
            try {
                reportFile.createNewFile();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        return reportFile;
    }

    /**
     * 读取文件中的所有行，存在校验不通过的行时清空文件并返回 null，读取失败时也返回 null。
     *
     * @param file 目标文件
     * @return 文件行列表
     */
    public static synchronized ArrayList<String> readLines(File file) {
        ArrayList<String> list = new ArrayList<String>();
        if (file != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A fresh LineValidator checks every line as it is read.
                    if (new LineValidator().isValid(line)) {
                        list.add(line);
                    } else {
                        // One invalid line empties the file on disk and makes the method return
                        // null, dropping the lines already read.
                        list.clear();
                        list = null;
                        FileUtils.clearFile(file);
                    }
                }
            } catch (Exception e) {
                // A read failure returns null, not the lines gathered up to that point.
                e.printStackTrace();
                list = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 写入一行到文件。
     *
     * @param file  目标文件
     * @param line  要写入的内容
     * @param isAdd true 为追加模式，false 为覆盖模式
     * @return 成功返回 true
     */
    public static synchronized boolean appendLine(File file, String line, boolean isAdd) {
        boolean flag = false;
        // Null or empty input writes nothing and returns false.
        if (file != null && line != null && !"".equals(line)) {
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file, isAdd);
                // Each record ends with "\r\n", which BufferedReader.readLine strips when
                // readLines reads it back. With isAdd false the file is overwritten rather than
                // appended to.
                fileWriter.write(line + "\r\n");
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 清空文件内容。
     *
     * @param file 目标文件
     */
    public static synchronized void clearFile(File file) {
        if (file != null) {
            try {
                // A FileWriter opened without the append flag truncates the file to zero length;
                // writing "" adds nothing.
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write("");
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * 不声明地抛出受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
