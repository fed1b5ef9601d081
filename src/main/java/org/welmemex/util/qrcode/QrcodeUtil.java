/*
 * Turns text into QR code images with ZXing and reads text back out of such images. Encoding takes
 * one of two paths: the servlet variants stream the image straight into an HTTP response, and the
 * file variants save it under a directory and then, if a logo file is given, save a second copy
 * with the logo drawn in the middle. Every overload fills in defaults of 300 by 300 pixels and
 * png, then delegates to the fullest variant. The decoding methods open a file or take a caller's
 * stream, binarize the image and return either the full ZXing result or just its text.
 */
package org.welmemex.util.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * <p>Description:二维码工具类 </p>
 */
@SuppressWarnings("deprecation")
public class QrcodeUtil {
	
	/** 图片格式 **/
	public static final String DEFAULT_IMG_SUFFIX = "png";
	
	/** 图片宽度 **/
	public static final int DEFAULT_IMG_WIDTH = 300;
	
	/** 图片高度 **/
	public static final int DEFAULT_IMG_HEIGHT = 300;
	
	/**
	 * 示例：生成二维码到本地目录
	 * @param srgs
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void main(String[] srgs) throws IOException, WriterException{
		// 生成二维码
		QrcodeUtil.createQrCode("http://www.baidu.com", "D:"+File.separator+"二维码","test");
	}
	
	/**
	 * 生成二维码
	 * @param resp
	 * @param contents
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void createQrcode(HttpServletResponse resp,String contents) throws IOException, WriterException {
		createQrcode(resp, contents, DEFAULT_IMG_WIDTH, DEFAULT_IMG_HEIGHT, DEFAULT_IMG_SUFFIX);
	}
	
	/**
	 * Uses the default png format but a caller-chosen size.
	 */
	public static void createQrcode(HttpServletResponse resp,String contents,int width,int height) throws IOException, WriterException {
		createQrcode(resp, contents, width, height, DEFAULT_IMG_SUFFIX);
	}
	
	/**
	 * 使用外部关联类二维码生成工具：com.google.zxing.client.j2se.MatrixToImageWriter
	 * 直接输出响应流
	 * @param resp
	 * @param contents
	 * @param width
	 * @param height
	 * @param imgSuffix
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void createQrcode(HttpServletResponse resp,String contents,int width,int height,String imgSuffix) throws IOException, WriterException{
		// The stream is held outside the try block so that the finally block can flush and close
		// it. This also happens when encoding throws after the stream was obtained.
		ServletOutputStream stream = null;
		Map<EncodeHintType, String> hints = new HashMap<>();
		// Without the UTF-8 hint, ZXing encodes in ISO-8859-1, and non-Latin content such as
		// Chinese would not survive.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			// 输出流对象
			stream = resp.getOutputStream();
			BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
			MatrixToImageWriter.writeToStream(bitMatrix, imgSuffix, stream);
		} finally{
			if(null != stream){
				stream.flush();
				stream.close();
			}
		}
	}
	
	/**
	 * 创建二维码
	 * <p>Description: 可以考虑将二维码本地文件输出流 转换为文件或者直接输出流 </p>
	 * @param contents
	 * @param savePath
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void createQrCode(String contents,String savePath) throws IOException, WriterException{
		// A null file name later becomes a timestamp, and a null logo makes the logo step do
		// nothing.
		createQrCode(contents, savePath, null, DEFAULT_IMG_SUFFIX, DEFAULT_IMG_WIDTH, DEFAULT_IMG_HEIGHT,null);
	}
	
	/**
	 * 创建带logo的二维码
	 * <p>Description: 可以考虑将二维码本地文件输出流 转换为文件或者直接输出流 </p>
	 * @param contents
	 * @param savePath
	 * @param logPic
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void createQrCode(String contents,String savePath,File logPic) throws IOException, WriterException{
		createQrCode(contents, savePath, null, DEFAULT_IMG_SUFFIX, DEFAULT_IMG_WIDTH, DEFAULT_IMG_HEIGHT,logPic);
	}

	public static void createQrCode(String contents,String savePath,String fileName) throws IOException, WriterException {
		// Passing a null suffix is allowed, because the fullest variant replaces a blank suffix
		// with png.
		createQrCode(contents, savePath, fileName, null, DEFAULT_IMG_WIDTH, DEFAULT_IMG_HEIGHT,null);
	}
	
	/**
	 * 生成二维码图片保存到本地目录，若logo文件存在则另存一份带logo的图片
	 * @param contents
	 * @param savePath
	 * @param fileName
	 * @param imgSuffix
	 * @param width
	 * @param height
	 * @param logoPic
	 * @throws WriterException 
	 * @throws IOException 
	 */
	public static void createQrCode(String contents,String savePath,String fileName,String imgSuffix,int width,int height,File logoPic) throws IOException, WriterException{
		// A blank directory ends the call silently, with no file written and no exception.
		if(StringUtils.isBlank(savePath)){
			return ;
		}
		Map<EncodeHintType, String> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
		// The image takes the matrix's own dimensions rather than the requested width and height.
		int w = bitMatrix.getWidth();
		int h = bitMatrix.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x=0;x<w;x++){
			for(int y=0;y<h;y++){
				// Each set module becomes an opaque black pixel and each unset one an opaque white
				// pixel.
				image.setRGB(x, y, bitMatrix.get(x, y)?0xff000000:0xffffffff);
			}
		}
		File outputFile = new File(savePath);
		if (!outputFile.exists()) {
			// mkdirs also creates any missing parent directories.
			outputFile.mkdirs();
		}
		imgSuffix = StringUtils.isBlank(imgSuffix)?DEFAULT_IMG_SUFFIX:imgSuffix;
		// With a yyMMddHHmmss name, two calls in the same second produce the same name, and the
		// second write replaces the first file.
		fileName = StringUtils.isBlank(fileName)?DateFormatUtils.format(new Date(), "yyMMddHHmmss"):fileName;
		File f = new File(savePath+File.separator+fileName+"."+imgSuffix);
		File saveFile = new File(savePath+File.separator+fileName+"_logo"+"."+imgSuffix);
		// imgSuffix is also the ImageIO format name, so the content matches the file name.
		if (!ImageIO.write(image, imgSuffix, f)) {
			// ImageIO.write returns false when it has no writer for the format name, so an unknown
			// suffix is reported here instead of being ignored.
			throw new IOException("Could not write an image of format " + imgSuffix);
		}
		// This runs only after the plain image is on disk, because addLogoQRCode reads that file
		// back.
		addLogoQRCode(f,logoPic,saveFile);
	}
	
	/**
	 * 二维码添加logo文件
	 * @param qrCodeImg
	 * @param logoPic
	 * @param saveFile
	 * @throws IOException 
	 */
	public static void addLogoQRCode(File qrCodeImg,File logoPic,File saveFile) throws IOException {
		// A missing QR file, a null logo or a logo path that is not a regular file all skip the
		// logo copy without error.
		if(qrCodeImg == null || logoPic == null || !logoPic.isFile()){
			return;
		}
		BufferedImage qrCodeBi = ImageIO.read(qrCodeImg);
		Graphics2D g = qrCodeBi.createGraphics();
		BufferedImage logo = ImageIO.read(logoPic);
		
		// logo最大占二维码宽高的15%，居中绘制
		int widthLogo = (int) (logo.getWidth(null) > (qrCodeBi.getWidth()*0.15) ? (qrCodeBi.getWidth()*0.15) : logo.getWidth(null));
		int heightLogo = (int)(logo.getHeight(null) > (qrCodeBi.getHeight()*0.15) ? (qrCodeBi.getHeight()*0.15) : logo.getHeight(null));
		int x = (qrCodeBi.getWidth() - widthLogo) / 2;
		int y = (qrCodeBi.getHeight() - heightLogo) / 2;
		
		g.drawImage(logo, x, y, widthLogo, heightLogo, null);
		// The rounded border uses the default stroke. Only the later square border picks up the
		// 2-pixel stroke set on the next line.
		g.drawRoundRect(x, y, widthLogo, heightLogo, 5, 5);
		g.setStroke(new BasicStroke(2));
		g.drawRect(x, y, widthLogo, heightLogo);
		
		// Everything drawn so far is already in qrCodeBi, so disposing the graphics here loses
		// nothing before the write.
		g.dispose();
		logo.flush();
		qrCodeBi.flush();
		System.out.println(qrCodeImg.getName());
		System.out.println(qrCodeImg.getPath());
		// The copy is always encoded as PNG, whatever suffix saveFile carries.
		ImageIO.write(qrCodeBi, "png", saveFile);
	}
	
	/**
	 * 解析二维码
	 * @param input
	 * @return Result
	 * @throws NotFoundException 
	 * @throws IOException 
	 */
	public static Result parseQrCode(InputStream input) throws IOException, NotFoundException{
		MultiFormatReader formatReader = new MultiFormatReader();
		BufferedImage image = ImageIO.read(input);
		// HybridBinarizer works out a local black and white threshold from the luminance, which
		// copes with uneven lighting in photographed codes.
		LuminanceSource source = new BufferedImageLuminanceSource(image);
		Binarizer binarizer = new HybridBinarizer(source);
		BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
		Map<DecodeHintType, String> hints = new HashMap<>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		// No format hint is given, so the reader tries all the formats it supports, not only QR.
		// It throws NotFoundException when nothing decodes.
		Result result = formatReader.decode(binaryBitmap, hints);
		return result;
	}
	
	/**
	 * 解析二维码获取文本
	 * @param input
	 * @return String
	 * @throws IOException 
	 * @throws NotFoundException 
	 */
	public static String parseQrCodeText(InputStream input) throws NotFoundException, IOException{
		Result result = parseQrCode(input);
		// The null branch is taken only if parseQrCode returns null.
		if (result != null) {
			return result.getText();
		}
		return null;
	}
	
	/**
	 * 解析二维码文件获取文本
	 * @param file
	 * @return String
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws NotFoundException 
	 */
	public static String parseQrCodeText(File file) throws NotFoundException, FileNotFoundException, IOException{
		// This overload owns the stream it opens and closes it after decoding. The stream-taking
		// variants leave closing to their caller.
		try (InputStream input = new FileInputStream(file)) {
			return parseQrCodeText(input);
		}
	}
	
	/**
	 * 解析二维码文件
	 * @param file
	 * @return Result
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws NotFoundException 
	 */
	public static Result parseQrCode(File file) throws NotFoundException, FileNotFoundException, IOException{
		try (InputStream input = new FileInputStream(file)) {
			return parseQrCode(input);
		}
	}
}
