/*
 * Checks product lookup against the stub, first by calling a WebService directly with the JSON
 * query format, then through ProductInformationUtil's serial-number lookup, its product-number
 * fallback, its image download and its file cache. setUp clears the static cached product and the
 * private locationChanged flag so that every test starts uncached. The cache helper writes
 * productInformation.dat into app storage and clears the in-memory copy, which forces
 * IsProductInfoAvailable to read the file.
 */
package com.hp.hpsa.Common;

import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Product identification and the product image, through WebService, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class ProductInformationTest {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = TestDevice.pointAtStub();
		ProductInformationUtil.ProductInformation = null;
		// locationChanged is private and static, so it is reset by reflection.
		ReflectionHelpers.setStaticField(ProductInformationUtil.class, "locationChanged", false);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private static String query(String key, String value) {
		// Language en, country US, one key-value pair with detectMethod 1; query("serialNumber",
		// "X") gives a pk array holding one object with serialNumber X.
		return "{\"lc\":\"en\",\"cc\":\"US\",\"pk\": [{\"" + key + "\":\"" + value + "\", \"detectMethod\":1}]}";
	}

	@Test
	public void webServiceRepliesFromTheRequestAndNullWhenRefused() {
		WebService service = new WebService(TestMode.GetPIDUrl(), 6, 6);
		assertTrue(service.webInvoke("", query("serialNumber", "5CD3401AB1"), "application/json").contains("HP Slate 7 2800"));
		assertTrue(service.webInvoke("", query("serialNumber", "5CD3402CD2"), "application/json").contains("HP Slate 10 HD 3500"));
		// A product the stub doesn't know gives an empty JSON array, not null.
		assertEquals("[]", service.webInvoke("", query("ProductNumber", "NOSUCH"), "application/json"));
		stub.stop();
		// With the stub stopped the call returns null, kept apart from the empty reply above.
		assertNull(service.webInvoke("", query("serialNumber", "5CD3401AB1"), "application/json"));
	}

	@Test
	public void productIsFoundBySerialAndItsImageSaved() {
		HPSystemInfo.SerialNumber = "5CD3402CD2";
		ProductInformation info = ProductInformationUtil.GetProductInformation();
		assertEquals("HP Slate 10 HD 3500", info.ProductName);
		assertEquals("G1Y05AA", info.ProductNumber);
		// The lookup also saves the product image, so it is on disk and loadable afterwards.
		assertTrue(ProductInformationUtil.isProductImageDownloaded());
		assertNotNull(ProductInformationUtil.GetLocalProductImage());
	}

	@Test
	public void unknownSerialIsFoundByProductNumber() {
		HPSystemInfo.SerialNumber = "NOTONRECORD";
		// The serial finds nothing, so the lookup falls back to the product number set through
		// Build.PRODUCT.
		ShadowBuild.setProduct("J2H44UA");
		assertEquals("HP 8 G2 Tablet", ProductInformationUtil.GetProductInformation().ProductName);
	}

	@Test
	public void productFoundBySerialIsCachedWhenTheProductNumberIsNotFound() {
		HPSystemInfo.SerialNumber = "NOTONRECORD";
		ShadowBuild.setProduct("NOSUCH");
		// Neither lookup finds a product, yet a record holding just the serial is returned and
		// written to the cache: after the memory copy is cleared, IsProductInfoAvailable reloads
		// it from the file.
		assertEquals("NOTONRECORD", ProductInformationUtil.GetProductInformation().SerialNumber);
		ProductInformationUtil.ProductInformation = null;
		assertTrue(ProductInformationUtil.IsProductInfoAvailable());
		assertEquals("NOTONRECORD", ProductInformationUtil.ProductInformation.SerialNumber);
	}

	private static void cache(String json) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier contents of the file.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("productInformation.dat", 0)) {
			out.write(json.getBytes("UTF-8"));
		}
		ProductInformationUtil.ProductInformation = null;
	}

	@Test
	public void cachedProductIsReadAsUtf8AndBrokenCacheIsNotAvailable() throws Exception {
		// Non-ASCII characters written as UTF-8 must come back unchanged, so the cache is read as
		// UTF-8.
		cache("[{\"ProductName\":\"HP 8 G2 \u30bf\u30d6\u30ec\u30c3\u30c8\"}]");
		assertTrue(ProductInformationUtil.IsProductInfoAvailable());
		assertEquals("HP 8 G2 \u30bf\u30d6\u30ec\u30c3\u30c8", ProductInformationUtil.ProductInformation.ProductName);
		// Truncated JSON: the failed parse leaves the cache unavailable instead of throwing.
		cache("[{\"ProductName\":");
		assertFalse(ProductInformationUtil.IsProductInfoAvailable());
	}
}
