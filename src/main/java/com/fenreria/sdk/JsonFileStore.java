/*
 * Saves objects as JSON in app-private files and loads them back. Both directions use Gson with
 * LOWER_CASE_WITH_UNDERSCORES, so a field like clickCount round-trips under the key click_count
 * unless @SerializedName overrides it. loadObject returns null for a null context, a read failure
 * or malformed JSON. A save that fails only prints the stack trace.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class JsonFileStore {

    public static <T> T loadObject(Context context,
            String filename, Class<T> clazz) {
        if (context == null) {
            return null;
        }

        String objectAsJsonString = readFile(context, filename);

        // readFile returns null for a missing file or an I/O error, so both read as "nothing
        // stored".
        if (objectAsJsonString == null) {
            return null;
        }

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        try {
            return gson.fromJson(objectAsJsonString, clazz);
        }
        catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String readFile(Context context, String fileName)
    {
        try
        {
            StringBuilder buffer = new StringBuilder();
            InputStream inputStream = context.openFileInput(fileName);

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String receiveString = "";
                // readLine drops line breaks and the lines are joined directly. JSON strings
                // cannot hold a raw newline, so the joined text parses the same.
                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    buffer.append(receiveString);
                }

                inputStream.close();
            }

            // An existing empty file returns "" rather than null.
            return buffer.toString();
        }
        catch (FileNotFoundException e)
        {
            Log.e("SerializeObject", "FileNot Found in ReadSettings filename = " + fileName);
        }
        catch (IOException e)
        {
            Log.e("SerializeObject", "IO Error in ReadSettings filename = " + fileName);
        }

        return null;

    }


    public static void saveObject(Context context,
            String filename, Object object) {
        if (context == null) {
            return;
        }

        // Same naming policy as loadObject, so a saved object loads back field for field.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String objectAsJsonString = gson.toJson(object);

        writeFile(context, objectAsJsonString, filename);

    }

    public static void writeFile(Context context, String jsonText, String fileName)
    {
        FileOutputStream outputStream = null;
        OutputStreamWriter writer = null;
        try
        {
            // MODE_PRIVATE replaces any existing file, so each save overwrites the previous
            // content.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(outputStream);
            writer.write(jsonText);
            writer.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                // Closing the writer also closes the stream under it, and the second close on an
                // already closed stream does nothing.
                if (writer != null) {
                    writer.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
