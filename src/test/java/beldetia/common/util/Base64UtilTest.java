package beldetia.common.util;

import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class Base64UtilTest {

	@Test
	void decodeReadsBackWhatEncodeWrote() throws Exception {
		// longer than the 1024-byte read buffer, so the decoded blocks are joined
		byte[] data = new byte[3001];
		new Random(7).nextBytes(data);
		assertArrayEquals(data, Base64Util.decode(Base64Util.encode(data)));
		assertArrayEquals(data, Base64Util.decode(Base64Util.encode(data, false)));
	}
}
