package ui.gui.javazui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * The ImageManager class is used by classes that need to load and store image resources. It
 * acts as a central pool of images that can be reused by the whole program, and performs
 * image format conversion to make images presented by it graphics accelerator compatible.
 *
 */
public class ImageManager {
    
    // This class represents the singleton instance of the ImageManager.
    private static volatile ImageManager instance = null;
    
    // This is a hashmap of the images stored within the program. Images stored within the map
    // can be retrieved using their filename.
    private HashMap<String, BufferedImage> images = new HashMap<String, BufferedImage>();
    
    // This is the graphics configuration used by the class. It encapsulates information about the
    // machines image quality and optimisations.
    private volatile GraphicsConfiguration graphicsConfiguration;
    
    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    private ImageManager() {}
    
    /**
     * This method returns the instance of the ImageManager. This class is a singleton, therefore
     * it will create a new instance of the ImageManager class upon being called the first time, but
     * each consecutive call to this method will return the same image manager instance.
     *
     * @return          The instance of the ImageManager.
     */
    public static ImageManager getInstance()
    {
        
        // Double-checked locking. The second check stops two threads that both saw null from
        // creating two instances. The volatile field is what makes the unlocked first read see a
        // fully built object.
        if(instance == null)
        {
            synchronized(ImageManager.class)
            {
                if(instance == null)
                {
                    instance = new ImageManager();
                }
            }
        }
        
        return instance;
    }
    
    /**
     * This method retrieves the image file_path from the resources within the
     * application package. If no image by that name is found then this method returns <code>null</code>.
     * If an image is loaded successfully then this method will return that image. Subsequent calls to
     * this method will immediately return any images loaded in previously by the image manager.
     *
     * @param file_path         A relative path to the image that is to be returned. The path supplied
     *                          to this method must be relative to the classpath root, and
     *                          must not start with "/". Example "images/cog_go.png".
     *
     * @return                  A buffered image representing the contents of the file requested, or
     *                          <code>null</code> if no file could match the file path supplied.
     */
    public BufferedImage getImage(String file_path)
    {
        
        BufferedImage image = null;
        
        // Only successful loads are stored. A path that failed to load is tried again on every
        // call and pays the full load cost each time.
        if(images.containsKey(file_path))
            image = images.get(file_path);
        
        if(image == null)
        {
            // Images are created at the display's native format, and the pool shares the same
            // instance with every caller.
            image = loadImage(file_path);
            
            if(image != null)
            {
                images.put(file_path, image);
            }
        }
        
        return image;
    }
    
    /**
     * This method retrieves the current systems graphics configuration and caches it so that it
     * can be used by the ImageManager. If the graphics configuration has yet to be retrieved then
     * this method will block until it can be. Once in hand, the graphics configuration will be
     * returned to the caller.
     *
     * @return  The system graphics configuration.
     */
    private GraphicsConfiguration getGraphicsConfiguration()
    {
        
        if(graphicsConfiguration == null)
        {
            // This locks on the same class monitor as getInstance. Calls are rare, so contention
            // does not matter.
            synchronized(ImageManager.class)
            {
                // In a headless environment getDefaultScreenDevice throws HeadlessException.
                // Because this is reached from inside the try in loadImage, the image load then
                // returns null.
                if(graphicsConfiguration == null)
                    graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            }
        }
        
        return graphicsConfiguration;
    }
    
    /**
     * This utility method creates a buffered image from a system resource file. If the file exists,
     * within the current classloader, then a buffered image will be returned. If one is not loaded
     * for any reason then this method will return a null image. If the image is loaded then this
     * method will use the getGraphicsConfiguration method to retrieve the system graphics configuration
     * and use that configuration to create a compatible buffered image instance that current machine
     * specific type of optimisation can be applied to. (For example, graphics acceleration).
     *
     * @param url_string        A relative path to the required file. This must be relative to the
     *                          classpath root.
     *
     * @return                  The loaded buffered image of the file passed in. If no file was
     *                          loaded then this method will return <code>null</code>.
     */
    private BufferedImage loadImage(String url_string)
    {
        
        // Get the class loader that loaded this class.
        ClassLoader cl = getClass().getClassLoader();
        
        // Open an input stream to the required resource. This will only be used here to load the file
        // using the Image IO class.
        InputStream stream = cl.getResourceAsStream(url_string);
        
        // Create a reference to the managed image.
        BufferedImage managedImg = null;
        
        // Every failure path ends here. A missing resource gives a null stream, so ImageIO.read
        // throws IllegalArgumentException. An unreadable format makes ImageIO.read return null, so
        // getWidth throws. Both are caught, printed, and produce a null result.
        try
        {
            // Read in the image from the input stream. This represents the image loaded as a
            // buffered image and will be used to copy the image to another buffered image
            // compatible with the screen.
            BufferedImage image  = ImageIO.read(stream);
            
            // Create a compatible buffered image that will be used to create an accelerated
            // buffered image. Accelerated buffered images improve image rendering speed on
            // most host machines.
            managedImg = getGraphicsConfiguration().createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
            
            // Copy the read in image into the managed graphics instance.
            managedImg.getGraphics().drawImage(image, 0, 0, null);
            
        }
        catch (Exception e)
        {
            // Failures are only printed, so callers must handle a null return from getImage.
            e.printStackTrace();
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return managedImg;
    }
    
    /**
     * This method scales an image so that it fits inside an area of dimensions w x h.
     * In this transform, if the aspect ratio of the source image is smaller than that of the target dimension
     * the image is resized to the maximum height, otherwise the image is resized
     * to the maximum width. This will scale the image down or up (depending on whether the scale should
     * increase or decrease the image size) to fit inside the maximum width or height. However, there
     * is no guarantee that the scaled image will be centered at the correct position inside the target
     * dimension. If the aspect ratios of the target dimensions and of the scaled image do not match
     * exactly then the image needs centering. If so, use the getTransformScaleToFitAndCentre() method.
     */
    public static AffineTransform getTransformScaleToFit(BufferedImage image, double width, double height)
    {
        // Both sides are cast to float, so the ratio is computed in float precision before
        // widening to double.
        double source_aspect_ratio = (float)image.getWidth() / (float)image.getHeight();
        double target_aspect_ratio = width / height;
        double x = 0, y = 0;
        double scale = 1.0;
        
        // When the target is relatively wider, height is the binding side. For example, a 100x200
        // image into 100x100 gives ratios 1 >= 0.5, so scale = 100/200 = 0.5, a 50x100 result. A
        // 200x100 image into 100x100 takes the else branch, so scale = 100/200 = 0.5, a 100x50
        // result.
        if(target_aspect_ratio >= source_aspect_ratio)
        {
            // Prioritize constraining the transform to the y axis.
            scale = height / image.getHeight();
            x = (width - image.getWidth() * scale) / 2.0f;            
        }
        else
        {
            scale = width / image.getWidth();
            y = (height - image.getHeight() * scale) / 2.0f;
        }
        
        // The result is a pure uniform scale with no translation, so the scaled image sits at the
        // origin.
        return AffineTransform.getScaleInstance(scale, scale);
    }
    
    /**
     * This method scales an image to fit the target dimensions specified,
     * and guarantees centering of the image within those dimensions. This is different from the
     * getTransformScaleToFit() method in that it guarantees that the scaled image will be
     * positioned at the center of the target dimensions. If this isn't necessary then use the
     * getTransformScaleToFit() method.
     */
    public static AffineTransform getTransformScaleToFitAndCentre(BufferedImage image, double width, double height)
    {
        
        AffineTransform result = getTransformScaleToFit(image, width, height);
        // Leftover space is split evenly on each side. For a 200x100 image into 100x100, the scale
        // is 0.5, so translate_x = 0 and translate_y = (100 - 50) / 2 = 25.
        double translate_x = (width - image.getWidth() * result.getScaleX()) / 2.0f;
        double translate_y = (height - image.getHeight() * result.getScaleY()) / 2.0f;
        
        // translate() is concatenated after the scale, so it acts in unscaled image units.
        // Dividing by the scale turns the device offset into image units, for example 25 / 0.5 =
        // 50 image pixels, which lands as 25 on screen.
        result.translate(translate_x / result.getScaleX(), translate_y / result.getScaleY());
        
        return result;
    }
    
    /**
     * This method scales an image so that it fills an area of dimensions w x h.
     * In this transform, if the aspect ratio of the target dimension is at least that of the source image
     * the image is resized to the maximum width, otherwise the image is resized
     * to the maximum height. This will scale the image down or up (depending on whether the scale should
     * increase or decrease the image size) to fill the target dimensions. The returned affine transform
     * is guaranteed to fill the target dimensions established, with some clipping if the scaled image
     * width or height overspills the target dimension.
     */
    public static AffineTransform getTransformScaleToFill(BufferedImage image, double width, double height)
    {
        
        double source_aspect_ratio = (float)image.getWidth() / (float)image.getHeight();
        double target_aspect_ratio = width / height;
        double x = 0, y = 0;
        double scale = 1.0;
        
        // This is the opposite choice from getTransformScaleToFit, so the covering side wins. For
        // example, a 200x100 image into 100x100 gives scale = 100/100 = 1, so 200x100 is drawn and
        // 100 pixels spill to the right. No centering is applied.
        if(target_aspect_ratio >= source_aspect_ratio)
        {
            scale = width / image.getWidth();
        }
        else
        {
            scale = height / image.getHeight();
        }
        
        return AffineTransform.getScaleInstance(scale, scale);
    }
}
