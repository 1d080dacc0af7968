/*
 * Checks that the program, started once in the emulator for all these tests, reaches the sound
 * prompt and paints it, and that the resource pack reader, the sprite loader and the fixed-point
 * math tables give the expected results. The helpers read a classpath resource into plain bytes so
 * the pack's decoded forms can be checked against them, read back the pixels of an lcdui image,
 * and reach the lcdui image inside an SDK Image by reflection. The start test reads the private
 * frame buffer of the SDKMIDlet the same way.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ea.sdk.GfxUtil;
import com.ea.sdk.Image;
import com.ea.sdk.SDKMIDlet;

/** The program starts and paints; the pack, sprites and tables it starts on read right. */
class CoreTest {
	@BeforeAll
	static void start() {
		// Emulator.start returns at once on later calls, so every test here shares one running
		// program.
		Emulator.start();
	}

	static byte[] raw(String name) throws Exception {
		InputStream in = CoreTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies byte by byte until read returns -1; a missing resource leaves in null and this
		// loop throws.
		for (int c; (c = in.read()) >= 0;)
			out.write(c);
		return out.toByteArray();
	}

	static int[] pixels(javax.microedition.lcdui.Image img) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		// A scan length equal to the width packs the rows end to end, so pixel (x, y) lands at
		// index y * width + x.
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	static javax.microedition.lcdui.Image lcdui(Image image) throws Exception {
		// The SDK Image keeps its lcdui image in a private field named img.
		Field f = Image.class.getDeclaredField("img");
		f.setAccessible(true);
		return (javax.microedition.lcdui.Image) f.get(image);
	}

	@Test
	void startsPastStartUpAndPaints() throws Exception {
		Emulator.waitMenu(2, 2);
		Field f = SDKMIDlet.class.getDeclaredField("frame");
		f.setAccessible(true);
		// Gives the main loop time to draw the prompt into the frame before it is read.
		Emulator.sleep(300);
		int[] rgb = pixels((javax.microedition.lcdui.Image) f.get(SDKMIDlet.midlet));
		// 360 by 640 is the device size given at launch.
		assertEquals(360 * 640, rgb.length);
		int lit = 0;
		// Masking off alpha counts a pixel as lit when any colour channel is non-zero.
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) != 0)
				lit++;
		assertTrue(lit > 10000, "the sound prompt is painted");
	}

	@Test
	void resourceIndexReadsAPackedResourceInEachForm() throws Exception {
		byte[] data = raw("/sintab.bin");
		assertTrue(ResourceIndex.exists("/sintab.bin"));
		assertFalse(ResourceIndex.exists("/nothing.bin"));
		assertArrayEquals(data, ResourceIndex.getBytes("/sintab.bin"));
		assertEquals(data.length, ResourceIndex.getSize("/sintab.bin"));
		int[] big = ResourceIndex.getIntArray("/sintab.bin", false);
		int[] little = ResourceIndex.getIntArray("/sintab.bin", true);
		assertEquals(data.length / 4, big.length);
		// Byte offset 8 is int index 2 (8 / 4), so the big-endian read must match the big-endian
		// array.
		assertEquals(ResourceIndex.readInt(data, 8), big[2]);
		assertEquals(Integer.reverseBytes(big[2]), little[2]);
		byte[][] bytes = ResourceIndex.getByteMatrix("/sintab.bin", 16);
		assertEquals(data.length / 16, bytes.length);
		// Rows of 16 bytes put row 3 at byte 48, so bytes[3][5] is byte 53.
		assertEquals(data[3 * 16 + 5], bytes[3][5]);
		short[][] shorts = ResourceIndex.getShortMatrix("/sintab.bin", 8, false);
		assertEquals(data.length / 16, shorts.length);
		// Eight shorts fill a 16-byte row; shorts[2][3] starts at byte 2 * 16 + 3 * 2 = 38.
		assertEquals(ResourceIndex.readShort(data, 2 * 16 + 6, false), shorts[2][3]);
		int[][] ints = ResourceIndex.getIntMatrix("/sintab.bin", 4, false);
		assertEquals(data.length / 16, ints.length);
		// Four ints fill a 16-byte row; ints[5][3] starts at byte 80 + 12 = 92.
		assertEquals(ResourceIndex.readInt(data, 16 * 5 + 12), ints[5][3]);
		Image logo = ResourceIndex.getImage("/logo0.png");
		assertEquals(200, logo.getWidth());
		assertEquals(100, logo.getHeight());
	}

	@Test
	void spriteSheetIsLoadedAndDrawn() throws Exception {
		Sprite button = Sprite.load("/menu_button.spr");
		assertNotNull(button);
		Image target = GfxUtil.createImage(32, 32);
		int[] before = pixels(lcdui(target));
		button.drawFrame(target.getGraphics(), 4, 4, 0, 0, 20, 0);
		int[] after = pixels(lcdui(target));
		int changed = 0;
		for (int i = 0; i < before.length; i++)
			if (before[i] != after[i])
				changed++;
		assertTrue(changed > 0, "frame 0 drew pixels");
	}

	@Test
	void mathUtilSineAndArctangentComeFromTheTablesAndSquareRootsAreFloored() {
		MathUtil.init();
		assertEquals(0, MathUtil.sin(0));
		// These values imply 512 steps a turn in 16.16 fixed point: 128 is a quarter turn giving
		// 1.0, 384 three quarters giving -1.0, and 64 an eighth giving about 0.7071 * 65536 =
		// 46341.
		assertEquals(65536, MathUtil.sin(128));
		assertEquals(-65536, MathUtil.sin(384));
		assertEquals(46341, MathUtil.sin(64), 100);
		assertEquals(65536, MathUtil.cos(0));
		for (int angle = 0; angle < 512; angle += 16) {
			int x = MathUtil.mulSin(1000, angle);
			int y = -MathUtil.mulNegCos(1000, angle); // screen y grows downwards, atan2Approx takes y upwards
			int back = MathUtil.atan2Approx(x, y);
			// Four steps of 512 is under three degrees.
			assertTrue(Math.abs(MathUtil.angleDifference(back, angle)) <= 4, "angle " + angle + " came back as " + back);
		}
		// The (int) cast floors the exact root, so the expected value is the floor.
		for (int x = 1; x < 3000; x++) // the table holds 1..1225, larger ones are computed
			assertEquals((int) Math.sqrt(x), MathUtil.sqrt(x), "sqrt " + x);
	}
}
