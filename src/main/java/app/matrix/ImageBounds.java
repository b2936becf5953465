package app.matrix;

// Holds an image and its size.
public final class ImageBounds {
    // Width of the loaded image in pixels.
    public int width;


    public int height;
    private javax.microedition.lcdui.Image image;
    public int margin = 10;
    public int offsetX = -3;
    public int offsetY = -1;

    // Drops the image reference.
    public final void clear() {
        image = null;
    }

    /**
     * width and height change only here; clear() drops the image but keeps the last size.
     */
    public final void setImage(javax.microedition.lcdui.Image image) {
        this.image=image;
        width = image.getWidth();
        height = image.getHeight();
    }
}
