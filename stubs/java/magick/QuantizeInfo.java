/*
 * Stand-in for JMagick's magick.QuantizeInfo: only the members that mivovan.ict.dx.mms.DealImag calls.
 * How MagickImage.quantizeImage reduces colours: colour space (2 = grey), the most colours kept, and
 * the tree depth (bits kept per channel before the colours are counted).
 */
package magick;

public class QuantizeInfo {
	static final int GRAY_COLORSPACE = 2;
	int colorspace = 1;
	int numberColors = 256;
	int treeDepth = 8;

	public void setColorspace(int colorspace) {
		this.colorspace = colorspace;
	}

	public void setNumberColors(int numberColors) {
		this.numberColors = numberColors;
	}

	public void setTreeDepth(int treeDepth) {
		this.treeDepth = treeDepth;
	}
}
