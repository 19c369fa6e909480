package com.dalrizo.soc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Reads text assets. */
public class FileReader {
    /** The asset's lines, or an empty list when it is missing or unreadable. */
    public static List<String> readTextFileFromAssets(Context context, String fileName) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.w("FileReader", "cannot read asset " + fileName);
        }
        return lines;
    }
}
