/*
 * Stand-in for JMagick's magick.util.DisplayImageMetaData: only the member that
 * mivovan.ict.dx.mms.DealImag calls. Prints the image settings it is given.
 */
package magick.util;

import magick.ImageInfo;

public class DisplayImageMetaData {
	public static void displayImageInfo(ImageInfo info) {
		System.out.println("ImageInfo: " + info);
	}
}
