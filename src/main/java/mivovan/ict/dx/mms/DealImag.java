/*
 * Converts one image in filePath into a GIF with the same base name, shrinking it so neither side
 * exceeds widsize, then reducing its palette. The source file is deleted afterwards unless it was
 * itself a GIF. Multi-frame images are not converted, and their own name is returned. The decoded
 * image and the scaled image are released in the finally block whether or not the conversion
 * succeeds.
 */
package mivovan.ict.dx.mms;

import java.awt.Dimension;
import java.io.File;

import magick.ImageInfo;
import magick.MagickImage;
import magick.QuantizeInfo;
import magick.util.DisplayImageMetaData;

public class DealImag {
	/**
	 * 
	 * @param filePath 文件夹路径
	 * @param filename 源文件名
	 * @param size 彩信文件大小
	 * @param widsize 彩信文件宽度
	 * @return 处理后的文件名，多帧图片返回原文件名
	 */
	public String DealImage(String filePath, String filename, int size, int widsize) throws Exception
	{
		String filename_new="";//文件名
		// The base name is everything before the last dot, so a name with no dot makes
		// substring(0, -1) throw before any image work starts.
		String name = filename.substring(0, filename.lastIndexOf("."));//文件名
		Dimension imageDim = null;	
		int frames = 0;
		ImageInfo info = null;
		MagickImage image = null;
		MagickImage scaled = null;
		QuantizeInfo quantizeInfo = null;
		File path = new File(filePath);
		if ( !path.isDirectory() )
			path.mkdir();
		try
		{
			info = new ImageInfo(filePath + "/" + filename);
			DisplayImageMetaData.displayImageInfo(info);
			image = new MagickImage(info);
			imageDim = image.getDimension();
			
			int width = imageDim.width;
			int height = imageDim.height;
			frames = image.getNumFrames();
			//多帧（动画）图片不处理，直接返回原文件名
			if(frames>1)
			{
				// Returned before any conversion, so the animated file stays exactly as it was.
				return filename;
			}
			
			//图片超过定义大小调固定大小，不超过取原始尺寸。
			if (imageDim.width > widsize || imageDim.height > widsize)
			{
				// The longer side becomes the limit and the other keeps the aspect ratio, e.g. a
				// limit of 640 turns 1280x960 into 640x480 and 960x1280 into 480x640; multiplying
				// first keeps the integer division exact enough.
				if (width >= height) {
					height = widsize * height / width;
					width = widsize;
				} else {
					width = widsize * width / height;
					height = widsize;
				}
				scaled = image.scaleImage(width,height);
			}
			else
			{
				scaled = image;
			}
	    	
			scaled.setImageFormat("GIF");
			filename_new = name + ".gif";
			scaled.setFileName(filePath + "/" + filename_new);
			quantizeInfo = new QuantizeInfo();
			quantizeInfo.setColorspace(2);
			quantizeInfo.setNumberColors(256);
			quantizeInfo.setTreeDepth(3);
			// The clone is quantized to 256 colours only to count its colours, which leaves scaled
			// unchanged for the real quantization below.
			MagickImage cloned = scaled.cloneImage(0, 0, false);
			cloned.quantizeImage(quantizeInfo);
			//颜色不超过100并且文件不是PNG格式时按2色量化，否则按默认设置量化。
			if(cloned.getColors()<=100&&!filename.substring(filename.lastIndexOf(".")).equalsIgnoreCase(".png"))
			{
				quantizeInfo = new QuantizeInfo();
				quantizeInfo.setColorspace(2);
				quantizeInfo.setNumberColors(2);
				quantizeInfo.setTreeDepth(3);
				scaled.quantizeImage(quantizeInfo);
			}
			else
			{
				quantizeInfo = new QuantizeInfo();
				quantizeInfo.setTreeDepth(3);
				scaled.quantizeImage(quantizeInfo);
			}
			scaled.writeImage(info);
			//	原始文件是gif时新文件与其同名，所以原始文件不删除。
			if(!filename.substring(filename.lastIndexOf(".")+1).equalsIgnoreCase("gif"))
			{
				File file = new File(filePath + "/" + filename);
				if ( file.exists() )
				    file.delete();
			}
		}
		finally
		{
			if (scaled != null)
			{
				scaled.destroyImages();
			}
			if (image != null)
			{
				image.destroyImages();
			}	
		}
    	// The base name plus .gif; for example, photo.jpg gives photo.gif.
    	return	filename_new;
	}

}
