/*
 * Wraps one file or folder path with a read or write mode for simple line-based text I/O and
 * folder listing. Only the line read and line write methods check the mode; the two listing
 * methods work in either mode. Every failure is reported as a plain Exception carrying a message.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class TxtTool {

    public enum TxtMode{
        read,
        write
    }

    private String filePath;
    private TxtMode mode;

    public TxtTool(String filePath, TxtMode mode){
        this.mode = mode;
        this.filePath = filePath;
    }

    /**
     * Throws when the instance was built with a different mode, e.g. calling writeAllLines2File on
     * a read-mode instance.
     */
    private void checkMode(TxtMode validMode, TxtMode curMode)throws Exception{
        if(!validMode.equals(curMode))
            throw new Exception("You are now not in " + validMode.toString() + " mode but " + curMode + " mode");
    }

    /**
     * Lists only direct subfolders, not recursively, skipping names that start with "."; the order
     * follows listFiles and is not sorted.
     */
    public List<String> getAllFoldersInFolder() throws Exception{
        File file = new File(filePath);

        if(!file.exists())
            throw new Exception(filePath + " does not exist!");
        if(!file.isDirectory())
            throw new Exception(filePath + " is not a folder");

        List<String> folderPaths = new ArrayList<>();
        File[] files = file.listFiles();

        // File.listFiles returns null on an I/O error even for an existing directory.
        if (files == null)
            throw new Exception("got error in listFiles()");
        for (File f : files) {
            if(f.isDirectory()) {
                String fileName = f.getName();
                String path = f.getPath();
                if (!fileName.startsWith(".")) { // ignore these files like .DS_Store
                    folderPaths.add(path);
                }
            }
        }

        return folderPaths;
    }

    /**
     * BufferedReader.readLine already removes line terminators; an empty file gives an empty list.
     */
    public List<String> getAllLinesInFile()  throws Exception {
        checkMode(TxtMode.read, mode);

        File file = new File(filePath);
        if(!file.isFile())
            throw new Exception("Not a file: " + filePath);

        List<String> lines = new ArrayList<>();

        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = "";

        while ((line = reader.readLine()) != null) {
            while(line.endsWith("\n") || line.endsWith("\r")){
                line = line.substring(0, line.length()-1);
            }
            lines.add(line);
        }

        reader.close();

        return lines;
    }

    /**
     * Lists direct .txt files only; with digitOnly true, "3.txt" is kept and "a3.txt" dropped,
     * since only the first character is tested.
     */
    public List<String> getAllTxtPathsInFolder(boolean digitOnly) throws Exception{

        File file = new File(filePath);

        if(!file.exists())
            throw new Exception(filePath + " does not exist!");
        if(!file.isDirectory())
            throw new Exception(filePath + " is not a folder");

        List<String> txtPaths = new ArrayList<>();
        File[] files = file.listFiles();

        if (files == null)
            throw new Exception("got error in listFiles()");
        for (File f : files) {
            if(f.isFile()) {
                String fileName = f.getName();
                String path = f.getPath();
                if (!fileName.startsWith(".")) { // ignore these files like .DS_Store
                    if (fileName.endsWith(".txt")) {
                        if(digitOnly){
                            if(('0' <= fileName.charAt(0)) && (fileName.charAt(0) <= '9'))
                                txtPaths.add(path);
                        }else{
                            txtPaths.add(path);
                        }
                    }
                }
            }
        }

        return txtPaths;
    }

    /**
     * FileWriter truncates an existing file, and every line, including the last, ends with "\n";
     * an empty list leaves an empty file.
     */
    public void writeAllLines2File(List<String> lines) throws Exception{
        checkMode(TxtMode.write, mode);

        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)));
        for(String line : lines){
            writer.write(line + "\n");
            writer.flush();
        }

        writer.close();
    }

}
