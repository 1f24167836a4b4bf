/*
 * Receives the page images of a chapter once they have been read.
 */
package com.obvelor.mangaz.control.activity.list;

import com.obvelor.mangaz.model.object.Image;

import java.util.ArrayList;

public interface OnImagesLoadedListener {
    void onImagesLoaded(ArrayList<Image> images);
}
