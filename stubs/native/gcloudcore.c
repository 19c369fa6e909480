// Stand-in for the game engine's native library libgcloudcore.so: nothing the Java side calls; it only has to load.
