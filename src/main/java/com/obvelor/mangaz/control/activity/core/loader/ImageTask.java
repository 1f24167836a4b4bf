package com.obvelor.mangaz.control.activity.core.loader;

import com.obvelor.mangaz.model.object.Image;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An image waiting in ChapterLoader's queue. A higher priority is taken first; tasks of the same
 * priority are taken in the order they were queued.
 */
public class ImageTask implements Comparable<ImageTask> {
    private static final AtomicLong sequence = new AtomicLong();

    public final Image image;
    private final int priority;
    private final long order;

    public ImageTask(Image image, int priority) {
        this.image = image;
        this.priority = priority;
        this.order = sequence.getAndIncrement();
    }

    @Override
    public int compareTo(ImageTask other) {
        if (priority != other.priority) {
            return Integer.compare(other.priority, priority);
        }
        return Long.compare(order, other.order);
    }
}
