package com.renlador.imisarc.client;

/**
 * IMIS-ARC client interface return values.
 */
interface ReturnCodes {
  // Static ----------------------------------------------------------------------------------------------------------

  //# Returns if no error has occurred.
  int IAC_OK= 0;
  //# The IAC_ERROR return value indicates that an error occurred, where no detailed error code is available.
  int IAC_ERROR= -1;
  //# The IAC_SESSDOWN return value indicates that the IMIS-ARC session is down (not connected, or the
  //# connection lost).
  int IAC_SESSDOWN= (-0x4000000 - 0x01);
  //# This return value indicates that an invalid session handle was passed to an IMIS-ARC interface
  //# function.
  int IAC_INVSESSHND= (-0x7000000 - 0x01);
  //# This return value indicates that an invalid object handle was passed to an IMIS-ARC interface
  //# function.
  int IAC_INVOBJHND= (-0x7000000 - 0x02);
  //# The IAC_CANCEL return value indicates that the current operation was cancelled by the client
  //# application.
  int IAC_CANCEL= (-0xF000000 - 0x01);
  //# The IAC_TIMEOUT return value indicates that the specified timeout of an operation elapsed without
  //# return of the operation.
  int IAC_TIMEOUT= (-0xF000000 - 0x02);
  //# The IAC_SOCKET return value indicates that an error occurred on socket level.
  int IAC_SOCKET= (-0xF000000 - 0x03);
  //# This return value indicates that the specified host name was unknown to the name server.
  int IAC_INVHOST= (-0xF000000 - 0x04);
  //# The IAC_INVPORT return value indicates that an invalid IP port number was specified.
  int IAC_INVPORT= (-0xF000000 - 0x05);
  //# This return value indicates that the connect operation failed.
  int IAC_CONNECT= (-0xF000000 - 0x06);
  //# This return value indicates that the connection to the IMIS-ARC server was established, but
  //# authentication of the user failed.
  int IAC_CONNAUTH= (-0xF000000 - 0x07);
  //# The IAC_REGISTRY return value indicates that the CX library could not be located, because the
  //# path or file name to CXINSTUTL32.DLL was not found in the Windows system registry.
  int IAC_REGISTRY= (-0xF000000 - 0x08);
  //# The IAC_CXLIBLOAD return value indicates that the CX library could not be loaded by the IMIS-ARC
  //# interface library.
  int IAC_CXLIBLOAD= (-0xF000000 - 0x09);
  //# The IAC_CXLIBCREAT return value indicates that the CX library object could not be created by
  //# the IMIS-ARC interface library.
  int IAC_CXLIBCREAT= (-0xF000000 - 0x0A);
  //# The IAC_CXLIBTRANS return value indicates that an error occurred during the transmission of a
  //# message over the CX transport. The CX library has returned an unexpected error code.
  int IAC_CXLIBTRANS= (-0xF000000 - 0x0B);
  //# The IAC_CXLIB return value indicates that an error occurred within the CX library, where no detailed
  //# error code is available.
  int IAC_CXLIB= (-0xF000000 - 0x0C);
  //# The IAC_SYNC return value indicates that an error occurred during the synchronization of a multithreaded
  //# application with the asynchronous framework thread (called mutex failure).
  int IAC_SYNC= (-0xF000000 - 0x0D);
  //# This return value indicates that an internal error occurred which causes the network node list
  //# to have more nodes than specified in the initial length.
  int IAC_NOMORENODES= (-0xF000000 - 0x0E);
  //# The IAC_NOMEM return value indicates that the operation failed due to a lack of memory.
  int IAC_NOMEM= (-0xF000000 - 0x0F);
  //# The IAC_INVPARAM return value indicates that one or more of the operation parameters are invalid.
  int IAC_INVPARAM= (-0xF000000 - 0x10);
  //# The IAC_ALMSGREQ return value indicates that an asynchronous message request for a session is
  //# already active.
  int IAC_ALMSGREQ= (-0xF000000 - 0x11);
  //# The IAC_SETMSG return value indicates that an error occurred during the setting of the window
  //# handle option for asynchronous messages (see IC_LF_OPT_MSGHWND).
  int IAC_SETMSG= (-0xF000000 - 0x12);
  //# The IAC_INVCRYPTCTX return value indicates that an invalid cryptographic context was passed to
  //# an IMIS-ARC interface function, e.g. the passed data have been encrypted with a different cryptographic
  //# key and context than used for decryption.
  int IAC_INVCRYPTCTX= (-0xF000000 - 0x13);
  //# Returns if no error has occurred. IAS error codes below zero or equal to zero.
  int IAS_OK= 0;
  //# The IAS_ERROR return value indicates that the operation failed, due to an internal error which
  //# has no specific error code.
  int IAS_ERROR= -1;
  //# The IAS_INVOBJID return value indicates that the passed object ID is invalid. The format of the
  //# object ID may be wrong, the ID may be invalid (e.g. reserved), or the object is not in the volume.
  int IAS_INVOBJID= -2;
  //# The IAS_INVOBJHND return value indicates that an invalid object handle was supplied. The handle
  //# may be unknown, or it may have the wrong mode to perform the current operation.
  int IAS_INVOBJHND= -3;
  //# The IAS_CREAT return value indicates that the creation of the object failed. For example this
  //# error occurs when storing a document to a "mirror" volume, that does not allow creation of documents.
  int IAS_CREAT= -4;
  //# The IAS_HDR return value indicates that the object cannot be read, due to a corrupt entity header
  //# found.
  int IAS_HDR= -5;
  //# The IAS_DBERROR return value indicates that a CIS database error of unspecified kind occurred.
  //# The caller should consult the ArCIS system adminsitrator.
  int IAS_DBERROR= -6;
  //# The IAS_VOLERROR return value indicates that an error occurred within the file system of the volume.
  int IAS_VOLERROR= -7;
  //# The IAS_OPEN return value indicates that a file within the file system could not be opened. The
  //# volume seems to be inaccessible.
  int IAS_OPEN= -8;
  //# This return value indicates that the profile ID is invalid, because there is no archive setting
  //# matching the profile ID and the archive file kind defined in the user profile.
  int IAS_INVPROFID= -9;
  //# This return value indicates that the mime type ID is invalid, because there is no mime type definition
  //# with the specified id. This occurs when a document to be stored has a mime type ID which is not known
  //# to the CODEX instance.
  int IAS_INVMIMEID= -10;
  //# The IAS_REQUEST return value indicates that the request failed with an error status from the
  //# archive file system. This may be any type of I/O error.
  int IAS_REQUEST= -11;
  //# This return value indicates that the request failed because a volume cannot be mounted, probably
  //# because there are too many volumes open.
  int IAS_VOLMOUNT= -12;
  //# The IAS_NOSPACE return value indicates that the request failed due to insufficient storage space
  //# in the target archive.
  int IAS_NOSPACE= -13;
  //# This return value indicates that the request cannot be handled because of an invalid filename
  //# extension. For example, this is returned if a filename with the extension '.DB' is entered, which
  //# would equal the database name.
  int IAS_INVEXTID= -14;
  //# This return value indicated that the volume of the requested document is currently not mounted
  //# and thus not accessible. Please contact your system administrator to put the volume online.
  int IAS_VOLNOTMNTD= -15;
  //# This return value indicated that the request failed due to some temporary problem. It should
  //# help to retry the operation after some time.
  int IAS_RETRY= -16;
  //# The IAS_OBJ_UNKNOWN return value indicates that an ArCIS error number not known to the interface
  //# library has been returned from the server. The application should consult the event log files
  //# on the server system.
  int IAS_OBJ_UNKNOWN= 0x4B554F56;
  //# The IAS_OBJ_ACCESS return value indicates that a file I/O error occurred while a document is
  //# being read from the cache or written to the cache. The caller should contact the ArCIS system
  //# administrator.
  int IAS_OBJ_ACCESS= 0x414E4F56;
  //# The IAS_OBJ_EXIST return value indicates that the file already exists in the target location.
  //# This error occurs while a document is being written to the cache.
  int IAS_OBJ_EXIST= 0x58454F56;
  //# The IAS_OBJ_INVALIDFILE return value indicates that a file stored in the cache during a previous
  //# request could not be read completely by ArCIS.
  int IAS_OBJ_INVALIDFILE= 0x564E4F56;
  //# The IAS_OBJ_HANDLE_ALLOC return value indicates that allocation of a file handle failed while
  //# trying to open a file in the cache.
  int IAS_OBJ_HANDLE_ALLOC= 0x41484F56;
  //# The IAS_OBJ_INVALID_HANDLE return value indicates that an invalid file handle was returned by
  //# the Windows file I/O functions while trying to open a file in the cache.
  int IAS_OBJ_INVALID_HANDLE= 0x484F4F56;
  //# This return value indicates that the cache manager could not read the document from the cache.
  //# The file may have been locked by another process (virus scan?), or the cached file may be corrupt.
  int IAS_OBJ_CACHE_READ= 0x52434F56;
  //# This return value indicates that the cache manager could not write the document to the cache.
  //# This may occur when the cache is full or not accessible.
  int IAS_OBJ_CACHE_WRITE= 0x57434F56;
  //# The IAS_OBJ_RCACHE_FULL return value indicates that a requested document could not be put to
  //# the cache, because the cache is considered full.
  int IAS_OBJ_RCACHE_FULL= 0x46524F56;
  //# The IAS_OBJ_WCACHE_FULL return value indicates that a document could not be put to the cache
  //# while storing the document to IMIS-ARC, because the cache is considered full.
  int IAS_OBJ_WCACHE_FULL= 0x46574F56;
} // ReturnCodes
