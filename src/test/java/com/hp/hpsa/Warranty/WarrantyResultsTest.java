/*
 * Checks WarrantyResults.parse on hand-built responses, in which header offers and obligation
 * records are matched by serviceObligationIdentifier. It also checks that RequestWriter fixes its
 * request text when it is built. The cases show which type codes give the base warranty, which
 * give the contract end, and which are ignored.
 */
package com.hp.hpsa.Warranty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WarrantyResultsTest {

	/**
	 * Builds one obligation in two parts under the same identifier: a header offer carrying the
	 * product type code, and an obligations record holding the start and end dates.
	 */
	private static String obligation(String id, String typeCode, String start, String end) {
		return "<lnkServiceObligationHeaderOffer><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier>"
				+ "<serviceProductTypeCode>" + typeCode + "</serviceProductTypeCode></lnkServiceObligationHeaderOffer>"
				+ "<lnkServiceObligations><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier>"
				+ "<serviceObligationStartDate>" + start + "</serviceObligationStartDate>"
				+ "<serviceObligationEndDate>" + end + "</serviceObligationEndDate></lnkServiceObligations>";
	}

	private static List<WarrantyResults.DeviceWarranty> parse(String obligations) throws Exception {
		// The fragments are wrapped in a single root so the parser sees one well-formed document.
		return new WarrantyResults().parse(new ByteArrayInputStream(("<response>" + obligations + "</response>").getBytes("UTF-8")));
	}

	@Test
	public void readsWarrantyAndCarePackOrNothing() throws Exception {
		WarrantyResults.DeviceWarranty warrantyOnly = parse(obligation("1", "FR", "2024-03-01", "2025-02-28")).get(0);
		assertEquals("2024-03-01", warrantyOnly.WarrantyStartDate);
		assertEquals("2025-02-28", warrantyOnly.WarrantyEndDate);
		assertEquals("", warrantyOnly.WarrantyContractEndDate);

		// FR supplies the warranty dates and HS0301 only the contract end. SS01 changes neither
		// field, even though its dates start before and end after both of the others.
		WarrantyResults.DeviceWarranty withCarePack = parse(obligation("1", "FR", "2024-03-01", "2025-02-28")
				+ obligation("2", "HS0301", "2025-03-01", "2027-02-28") + obligation("3", "SS01", "2020-01-01", "2030-01-01")).get(0);
		assertEquals("2024-03-01", withCarePack.WarrantyStartDate);
		assertEquals("2025-02-28", withCarePack.WarrantyEndDate);
		assertEquals("2027-02-28", withCarePack.WarrantyContractEndDate);

		// An empty response gives an empty list rather than one entry with empty fields.
		assertTrue(parse("").isEmpty());
	}

	/** Header offers without a product type code: the obligation's own type codes decide. */
	private static String untyped(String id, String codes, String end) {
		return "<lnkServiceObligationHeaderOffer><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier></lnkServiceObligationHeaderOffer>"
				+ "<lnkServiceObligations><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier>" + codes
				+ "<serviceObligationStartDate>2024-03-01</serviceObligationStartDate><serviceObligationEndDate>" + end + "</serviceObligationEndDate></lnkServiceObligations>";
	}

	@Test
	public void skipsObligationsWithoutTypeCodesAndReadsNestedHeaderOffers() throws Exception {
		// Record 1 has no type code and the latest end, and record 2 has type X and a later end
		// than record 3. The warranty end still comes from record 3, type W, so the first two are
		// skipped and none of the three sets a contract end.
		WarrantyResults.DeviceWarranty warranty = parse(untyped("1", "", "2030-01-01")
				+ untyped("2", "<serviceObligationTypeCode>X</serviceObligationTypeCode>", "2031-01-01")
				+ untyped("3", "<serviceObligationTypeCode>W</serviceObligationTypeCode>", "2025-02-28")).get(0);
		assertEquals("2025-02-28", warranty.WarrantyEndDate);
		assertEquals("", warranty.WarrantyContractEndDate);

		// Here the header offer sits inside the obligations record instead of beside it, and its
		// code and dates are still read.
		WarrantyResults.DeviceWarranty nested = parse("<lnkServiceObligations><lnkServiceObligationHeaderOffer>"
				+ "<serviceObligationIdentifier>1</serviceObligationIdentifier><serviceProductTypeCode>FR</serviceProductTypeCode>"
				+ "</lnkServiceObligationHeaderOffer><serviceObligationStartDate>2024-03-01</serviceObligationStartDate>"
				+ "<serviceObligationEndDate>2025-02-28</serviceObligationEndDate></lnkServiceObligations>").get(0);
		assertEquals("2024-03-01", nested.WarrantyStartDate);
		assertEquals("2025-02-28", nested.WarrantyEndDate);
	}

	@Test
	public void eachRequestKeepsItsOwnEnvelope() {
		Map<String, String> device = new HashMap<String, String>();
		device.put("serialNo", "5CD3401AB1");
		// The map is changed after the first writer is built and is reused for a second one. The
		// first writer's soapXml must keep the serial it had, so it is fixed at construction and
		// not shared between writers.
		RequestWriter first = new RequestWriter(device);
		device.put("serialNo", "5CD3402CD2");
		new RequestWriter(device);
		assertTrue(first.soapXml.contains("<hpSerialNumber>5CD3401AB1</hpSerialNumber>"));
	}
}
