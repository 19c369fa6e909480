// Stand-in for Unity's UnityPlayerActivity (the game engine): builds the engine's command line from
// the launch intent's "unity" extra through updateUnityCommandLineArguments and records it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    /** The command line the engine was started with. */
    public static String commandLine;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", commandLine);
        Log.i("Unity", "command line: " + commandLine);
    }
}
