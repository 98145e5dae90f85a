package com.renlador.imisarc.client;

/**
 * Defines the capabilities of the session.
 * 
 *
 */
public enum IASessionCapabilities
{
	/**
	 * Enables/disables IAObjectAudit and
	 * related requests.
	 */
	AUDIT_QUERY,

	/**
	 * Enables/disables IAImportExportRequest
	 * and related requests.
	 */
	IMPORT_EXPORT,

	/**
	 * Enables/disables IACMAddContent,
	 * IACMChangeStorageClass and related requests.
	 */
	CONTENT_MANAGEMENT,

	/**
	 * Enables/disables IAReportRequest
	 * and related requests.
	 */
	REPORTS,

	/**
	 * Enables/disables IADraftAdd
	 * and related requests.
	 */
	DRAFT_MANAGEMENT;
}
