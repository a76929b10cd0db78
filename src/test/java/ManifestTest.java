import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ManifestTest {
	@Test
	public void readsManifestMbdbBackup() throws Exception {
		File dir = TestBackups.mbdbBackup(Files.createTempDirectory("mbdb").toFile(), "0123456789abcdef0123456789abcdef01234567", "Test Phone",
				TestBackups.files("HomeDomain", "Library/SMS/sms.db", "not really sqlite",
						"CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", "jpeg"));
		MBDB mbdb = MBDB.readBackupManifest(dir);
		assertNotNull(mbdb);
		MBDB.Record r = mbdb.findRecord("HomeDomain", "Library/SMS/sms.db");
		assertNotNull(r);
		assertEquals(17, r.length.longValue());
		assertEquals("3d0d7e5fb2ce288813306e4d4636395e047a3d28", r.backupLocation());
	}
}
