/*
 * Wraps a ContentFileInformation structure for callers outside the package, turning plain Java
 * values into DER types on the way in and back on the way out. An absent field is held as null and
 * read back as null, so the getters never throw on a missing part.
 */
package com.tordafen.lp7.cluster;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTF8String;

public class LP7ContentFileInformation {

	private ContentFileInformation contentFileInformation;

	LP7ContentFileInformation(ContentFileInformation contentFileInformation) {
		this.contentFileInformation = contentFileInformation;
	}

	/**
	 * Null and empty strings are both stored as null, so passing "" for the file name makes
	 * getFileName return null rather than an empty string.
	 */
	public LP7ContentFileInformation(String fileName, String fileExtension,
			Date fileLastModified, String fileReference) {

		DERUTF8String derFileName = null;
		if (fileName != null && fileName.length() > 0) {
			derFileName = new DERUTF8String(fileName);
		}

		DERUTF8String derFileExtension = null;
		if (fileExtension != null && fileExtension.length() > 0) {
			derFileExtension = new DERUTF8String(fileExtension);
		}

		DERGeneralizedTime dateLastModified = null;
		if (fileLastModified != null) {
			dateLastModified = new DERGeneralizedTime(fileLastModified);
		}

		DERUTF8String derFileReference = null;
		if (fileReference != null && fileReference.length() > 0) {
			derFileReference = new DERUTF8String(fileReference);
		}

		this.contentFileInformation = new ContentFileInformation(derFileName,
				derFileExtension, dateLastModified, derFileReference);

	}

	public String getFileName() {

		if (contentFileInformation.getFileName() == null) {
			return null;
		}

		return contentFileInformation.getFileName().getString();
	}

	public String getFileExtension() {

		if (contentFileInformation.getFileExtension() == null) {
			return null;
		}

		return contentFileInformation.getFileExtension().getString();
	}

	public Date getFileLastModified() {

		if (contentFileInformation.getFileLastModified() == null) {
			return null;
		}

		// A stored time that cannot be parsed is swallowed and reported as null, the same as an
		// absent date, so callers cannot tell those two cases apart.
		try {
			return contentFileInformation.getFileLastModified().getDate();
		} catch (ParseException ignored) {
		}

		return null;
	}

	public String getFileReference() {

		if (contentFileInformation.getFileReference() == null) {
			return null;
		}

		return contentFileInformation.getFileReference().getString();
	}

	ContentFileInformation getContentFileInformation() {
		return contentFileInformation;
	}

}
