/*
 * Stand-in for JMagick's magick.ImageInfo (ImageMagick's Java binding, whose Debian build aborts on this
 * machine): only the members that mivovan.ict.dx.mms.DealImag calls, on javax.imageio.
 * The settings of one image file: here its name.
 */
package magick;

public class ImageInfo {
	String fileName;

	public ImageInfo(String fileName) {
		this.fileName = fileName;
	}

	public String toString() {
		return "fileName=" + fileName;
	}
}
