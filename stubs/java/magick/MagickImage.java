/*
 * Stand-in for JMagick's magick.MagickImage: only the members that mivovan.ict.dx.mms.DealImag calls,
 * doing the work with javax.imageio and java.awt.image.
 */
package magick;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MagickImage {
	private BufferedImage image;
	private int frames = 1;
	private String format;
	private String fileName;

	/** Reads the file named by info, and counts its frames. */
	public MagickImage(ImageInfo info) throws IOException {
		File file = new File(info.fileName);
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			ImageReader reader = in == null ? null : first(ImageIO.getImageReaders(in));
			if (reader == null) {
				throw new IOException("no image in " + file);
			}
			reader.setInput(in);
			frames = reader.getNumImages(true);
			image = reader.read(0);
			format = reader.getFormatName();
			reader.dispose();
		}
		fileName = info.fileName;
	}

	private MagickImage(BufferedImage image, String format, String fileName) {
		this.image = image;
		this.format = format;
		this.fileName = fileName;
	}

	private static ImageReader first(java.util.Iterator<ImageReader> readers) {
		return readers.hasNext() ? readers.next() : null;
	}

	public Dimension getDimension() {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public int getNumFrames() {
		return frames;
	}

	/** A copy drawn at columns x rows, smoothed. */
	public MagickImage scaleImage(int columns, int rows) {
		return new MagickImage(draw(image, columns, rows), format, fileName);
	}

	/** With columns and rows 0 an exact copy; at another size a blank picture (its pixels are not copied). The flag is not needed here. */
	public MagickImage cloneImage(int columns, int rows, boolean fulfil) {
		if (columns == 0 && rows == 0) {
			return new MagickImage(draw(image, image.getWidth(), image.getHeight()), format, fileName);
		}
		return new MagickImage(new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB), format, fileName);
	}

	private static BufferedImage draw(BufferedImage from, int columns, int rows) {
		BufferedImage to = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = to.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(from, 0, 0, columns, rows, java.awt.Color.WHITE, null);
		g.dispose();
		return to;
	}

	public void setImageFormat(String format) {
		this.format = format;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** The number of distinct colours. */
	public int getColors() {
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				colours.add(image.getRGB(x, y) & 0xffffff);
			}
		}
		return colours.size();
	}

	/**
	 * Reduces the colours: to grey first for the grey colour space, then each channel to treeDepth bits,
	 * then to the numberColors most frequent colours, every pixel taking the nearest of those.
	 */
	public void quantizeImage(QuantizeInfo q) {
		int w = image.getWidth(), h = image.getHeight();
		int shift = 8 - Math.max(1, Math.min(8, q.treeDepth));
		int[] px = image.getRGB(0, 0, w, h, null, 0, w);
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int i = 0; i < px.length; i++) {
			int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
			if (q.colorspace == QuantizeInfo.GRAY_COLORSPACE) {
				r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
			}
			r = r >> shift << shift;
			g = g >> shift << shift;
			b = b >> shift << shift;
			px[i] = r << 16 | g << 8 | b;
			Integer n = counts.get(px[i]);
			counts.put(px[i], n == null ? 1 : n + 1);
		}
		List<Map.Entry<Integer, Integer>> byUse = new ArrayList<Map.Entry<Integer, Integer>>(counts.entrySet());
		byUse.sort((a, b) -> b.getValue() - a.getValue());
		int[] palette = new int[Math.min(byUse.size(), Math.max(1, q.numberColors))];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = byUse.get(i).getKey();
		}
		Map<Integer, Integer> nearest = new HashMap<Integer, Integer>();
		for (int i = 0; i < px.length; i++) {
			Integer to = nearest.get(px[i]);
			if (to == null) {
				to = closest(px[i], palette);
				nearest.put(px[i], to);
			}
			px[i] = to;
		}
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, px, 0, w);
	}

	private static int closest(int rgb, int[] palette) {
		int best = palette[0];
		long bestDistance = Long.MAX_VALUE;
		for (int c : palette) {
			long dr = ((rgb >> 16) & 0xff) - ((c >> 16) & 0xff), dg = ((rgb >> 8) & 0xff) - ((c >> 8) & 0xff), db = (rgb & 0xff) - (c & 0xff);
			long d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = c;
			}
		}
		return best;
	}

	/** Writes the picture in its format to its file name (info gives the settings only). */
	public void writeImage(ImageInfo info) throws IOException {
		if (!ImageIO.write(image, format, new File(fileName))) {
			throw new IOException("cannot write " + format);
		}
	}

	public void destroyImages() {
		image = null;
	}
}
