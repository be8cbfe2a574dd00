package com.hp.hpsa.Warranty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WarrantyResultsTest {

	private static String obligation(String id, String typeCode, String start, String end) {
		return "<lnkServiceObligationHeaderOffer><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier>"
				+ "<serviceProductTypeCode>" + typeCode + "</serviceProductTypeCode></lnkServiceObligationHeaderOffer>"
				+ "<lnkServiceObligations><serviceObligationIdentifier>" + id + "</serviceObligationIdentifier>"
				+ "<serviceObligationStartDate>" + start + "</serviceObligationStartDate>"
				+ "<serviceObligationEndDate>" + end + "</serviceObligationEndDate></lnkServiceObligations>";
	}

	private static List<WarrantyResults.DeviceWarranty> parse(String obligations) throws Exception {
		return new WarrantyResults().parse(new ByteArrayInputStream(("<response>" + obligations + "</response>").getBytes("UTF-8")));
	}

	@Test
	public void readsWarrantyAndCarePackOrNothing() throws Exception {
		WarrantyResults.DeviceWarranty warrantyOnly = parse(obligation("1", "FR", "2024-03-01", "2025-02-28")).get(0);
		assertEquals("2024-03-01", warrantyOnly.WarrantyStartDate);
		assertEquals("2025-02-28", warrantyOnly.WarrantyEndDate);
		assertEquals("", warrantyOnly.WarrantyContractEndDate);

		WarrantyResults.DeviceWarranty withCarePack = parse(obligation("1", "FR", "2024-03-01", "2025-02-28")
				+ obligation("2", "HS0301", "2025-03-01", "2027-02-28") + obligation("3", "SS01", "2020-01-01", "2030-01-01")).get(0);
		assertEquals("2024-03-01", withCarePack.WarrantyStartDate);
		assertEquals("2025-02-28", withCarePack.WarrantyEndDate);
		assertEquals("2027-02-28", withCarePack.WarrantyContractEndDate);

		assertTrue(parse("").isEmpty());
	}
}
