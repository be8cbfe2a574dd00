/*
 * Plain data holder for a product. It has identifier, name, image URI and detection fields, plus
 * four lookup links that each pair a text with a URI.
 */
package com.hp.hpsa.Common;

public class ProductInformation {
		public String Pid;
		public String LgImgUri; //Large image URI
		public String SmImgUri; //Small image URI
		public String ProductName;
		public String ProductNameOid;
		public String ProductNumber;
		public String ProductNumberOid;
		public String ProductLineCode;
		public String ProductBigSeriesOid;
		public String SerialNumber;
		public String SupportNameOid;
		public String IdMethod;
		public String DetectMethod; 
		public String Audience;
		public String ProductSeriesOid;
		public String SupportSubcategoryOid;
		public ProductLookupLink SupportLink;
		public ProductLookupLink ManualLink; 
		public ProductLookupLink FaqLink; 
		public ProductLookupLink SoftwareLink;
		
		/**
		 * This is an inner, non-static class, so creating one requires an enclosing
		 * ProductInformation instance.
		 */
		public class ProductLookupLink {
			public String Text; 
			public String Uri;
		}
	}
