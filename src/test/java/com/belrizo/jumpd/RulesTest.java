/*
 * Robolectric tests of config lookups, the download rules and FileUtils' naming, against the test
 * server's files or files written on storage.
 */
package com.belrizo.jumpd;

import static com.belrizo.jumpd.TestSupport.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.belrizo.jumpd.model.ConfigModel;
import com.belrizo.jumpd.utils.ConstantUtil;
import com.belrizo.jumpd.utils.UploadUtil;
import com.belrizo.utils.CsvModel;
import com.belrizo.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	FileUtils futils = FileUtils.getInstance();

	@Test
	public void configLooksUpByCategoryTypeNameAndDefault() throws Exception {
		startServer();
		ConfigModel config = JSON.parseObject(ConstantUtil.getFileContent(new File(serverRoot, "config.json")), ConfigModel.class);
		List<?> videos = config.getVideosByDefault();
		// These are the three videos of category 1, the first category; other, in category 3, is
		// left out.
		assertEquals(3, videos.size());
		// A partial name, dan, finds dance; a name matching nothing gives null.
		assertEquals("dance", config.getVideoByName("dan").getName());
		assertNull(config.getVideoByName("none"));
		assertEquals("happy", config.getDefaultPlayItem().getName());
		config.setDefaultPlayVideoId(9);
		// An id that no video has gives null.
		assertNull(config.getDefaultPlayItem());
		assertEquals("cat", config.getHeadsByDefault().get(0).getName());
		assertEquals(2, config.getCategories(0).size());
	}

	@Test
	public void downloadKeepsACachedFileUnlessForcedAndDropsStoppedOrMissingOnes() throws Exception {
		useServer();
		File csv = futils.getCsvFile("happy");
		write(csv, "cached");
		// Without force, an existing file is returned as it is.
		assertEquals("cached", ConstantUtil.getFileContent(UploadUtil.down("happy", "csv", false, null)));
		UploadUtil.down("happy", "csv", true, null);
		// Forcing replaces it with the server's 32-row csv.
		assertEquals(32, futils.getCsvModels("happy").size());

		ConstantUtil.DOWN_SWITCH.put("dance", false);
		// A DOWN_SWITCH entry of false stops the download and leaves no file.
		assertFalse(UploadUtil.down("dance", "mp4", true, null).exists());
		ConstantUtil.DOWN_SWITCH.remove("dance");
		try {
			UploadUtil.down("none", "mp4", true, null);
			fail();
		} catch (RuntimeException expected) {
		}
		// Only happy.csv remains, so stopped and failed downloads leave nothing behind.
		assertEquals(1, futils.getFile("", FileUtils.RESOURCE_PATH).list().length);

		write(futils.getConfigFile("config"), "{\"serverHost\":\"old\",\"updateCycleDay\":1,\"lastUpdateDate\":\"2020-01-01\"}");
		// This cached config's last update lies well past its one-day update cycle, so it is
		// fetched again without force and carries the test server's host.
		assertTrue(ConstantUtil.getFileContent(UploadUtil.down("config", "json", false, null)).contains(host));
	}

	@Test
	public void oneNameMeansOneFile() throws Exception {
		assertEquals(futils.getVideoFile("happy").getAbsolutePath(), futils.getFilePath("happy", FileUtils.RESOURCE_PATH));
		assertEquals(futils.getHeadFile("cat_up").getAbsolutePath(), futils.getFilePath("cat_up", FileUtils.HEAD_PATH));
		File dir = futils.getFile("", FileUtils.MYHEAD_PATH);
		assertTrue(dir.isDirectory());
		// An absolute path passes through getAbsolutePath unchanged.
		assertEquals(dir.getPath(), futils.getAbsolutePath(dir.getPath()));
		assertNull(futils.getCsvModels("none"));
		write(futils.getCsvFile("happy"), "1.5,2,50,-10\n\n3,4,0,0\n");
		List<CsvModel> rows = futils.getCsvModels("happy");
		// The blank line is skipped, so three lines give two rows.
		assertEquals(2, rows.size());
		assertEquals(-10f, rows.get(0).getRotaion(), 0);
		assertEquals(1.5f, rows.get(0).getX(), 0);
		startServer();
		// The server reader takes a root ending in a slash and reads video/happy.csv below it.
		assertEquals(32, futils.getCsvModels_server(serverRoot.getPath() + "/", "happy").size());
	}
}
