package data.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * A module that shows the files reaching it in a viewer program. The viewer's location and its
 * fixed argument are set when the module is made; the files come in through its parameters.
 */
public class ViewerModule extends Module {

    public ViewerModule(ModuleGroup parentModule) {
        super(parentModule);
        this.execLocation = "";
        this.preDefinedParameter = "";
    }

    @Override
    public byte getType() {
        return TYPE_EXECUTABLE;
    }

    public String getExecLocation() {
        return execLocation;
    }

    public void setExecLocation(String execLocation) {
        this.execLocation = execLocation == null ? "" : execLocation;
    }

    /**
     * Sets the location of the viewer program this module starts.
     */
    public void setPreDefinedExecutableLocation(String location) {
        setExecLocation(location);
    }

    /**
     * The fixed argument the viewer is started with, before the files.
     */
    public String getPreDefinedParameter() {
        return preDefinedParameter;
    }

    public void setPreDefinedParameter(String value) {
        this.preDefinedParameter = value == null ? "" : value;
    }

    /**
     * Gives the module the viewer icon: an eye drawn on a transparent 64x64 PNG.
     */
    public void setPredefinedIcon() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillOval(4, 18, 56, 28);
        g.setColor(new Color(40, 90, 160));
        g.setStroke(new BasicStroke(3f));
        g.drawOval(4, 18, 56, 28);
        g.fillOval(22, 22, 20, 20);
        g.setColor(Color.BLACK);
        g.fillOval(28, 28, 8, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
            setIconData(Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (IOException ex) {
            // Writing to memory does not fail; the default icon stays in use if it did.
            setIconData(null);
        }
    }

    private String execLocation;
    private String preDefinedParameter;
}
