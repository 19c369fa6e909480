// Stand-in for the fold-screen SDK's listener type.
package com.belmeno.mgpa.foldscreen;

public interface OnFoldChangeListener {
    void onFoldChange(int foldStatus);
}
