/*
 * Round-trips QR codes through QrcodeUtil. Each write path encodes a text that mixes Chinese
 * characters with a URL, checks that the output begins with the PNG signature, and decodes it back
 * to the same text. The paths covered are a file in new nested folders, a logo variant, and a
 * servlet response backed by an in-memory stream; a blank image must fail to decode.
 */
package org.welmemex.util.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;

public class QrcodeUtilTest {

	private static final String CONTENTS = "二维码 https://example.org/?a=1";
	/**
	 * The first four bytes of every PNG file.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void assertPng(byte[] image) {
		// copyOf pads a shorter array with zeros, so too short an output fails the assertion
		// rather than throwing.
		assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(image, PNG_SIGNATURE.length));
	}

	@Test
	public void createQrCodeWritesANamedFileIntoANewFolder() throws Exception {
		// Neither a nor b exists yet, so createQrCode must create both.
		File dir = new File(folder.getRoot(), "a/b");
		QrcodeUtil.createQrCode(CONTENTS, dir.getPath(), "code");
		assertEquals(CONTENTS, QrcodeUtil.parseQrCodeText(new File(dir, "code.png")));
		assertPng(Files.readAllBytes(new File(dir, "code.png").toPath()));

		// a blank savePath, relative to the working folder, writes nothing
		QrcodeUtil.createQrCode(CONTENTS, " ", "code");
		// Checks that no file or folder named " " appears in the working folder.
		assertFalse(new File(" ").exists());
	}

	@Test
	public void createQrCodeWithALogoWritesAPngLogoCopy() throws Exception {
		File logo = folder.newFile("logo.png");
		// A plain 40x40 black image serves as the logo.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", logo);
		File dir = folder.newFolder("logo");
		QrcodeUtil.createQrCode(CONTENTS, dir.getPath(), logo);

		File[] files = dir.listFiles((d, name) -> name.endsWith("_logo.png"));
		assertEquals(1, files.length);
		assertPng(Files.readAllBytes(files[0].toPath()));
		assertEquals(CONTENTS, QrcodeUtil.parseQrCodeText(files[0]));
		// The folder holds exactly one other file besides the logo copy.
		assertEquals(2, dir.list().length);

		File noLogo = folder.newFolder("nologo");
		// Passing a folder instead of an image as the logo leaves only one file written.
		QrcodeUtil.createQrCode(CONTENTS, noLogo.getPath(), folder.getRoot());
		assertEquals(1, noLogo.list().length);
	}

	@Test
	public void createQrcodeWritesAPngToTheResponse() throws IOException, WriterException, NotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Collects the servlet output in memory; isReady always returns true and the write
		// listener is ignored.
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				bytes.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		HttpServletResponse resp = mock(HttpServletResponse.class);
		// The Mockito mock only needs getOutputStream stubbed to capture the PNG.
		when(resp.getOutputStream()).thenReturn(out);

		QrcodeUtil.createQrcode(resp, CONTENTS);
		assertPng(bytes.toByteArray());
		assertEquals(CONTENTS, QrcodeUtil.parseQrCodeText(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test(expected = NotFoundException.class)
	public void parseQrCodeOfAnImageWithoutACodeThrows() throws IOException, NotFoundException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black 100x100 image holds no code, so decoding must throw NotFoundException.
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		QrcodeUtil.parseQrCode(new ByteArrayInputStream(png.toByteArray()));
	}
}
