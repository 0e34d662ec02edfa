/*
 * LpPkcs11: the JNI layer of com.tordafen.pkcs11.JNIPkcs11Driver over a PKCS#11 module.
 *
 * A PKCS#11 module is loaded once per process, so the module, the slot of the card and the
 * session are kept here for the whole process. Errors are thrown as java.lang.Exception whose
 * message is a decimal number: the CK_RV, or PKCS11_ERR_ANY_TOKEN (-5) when no card is present.
 * A slot holds a card when its token is initialized.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <p11-kit/pkcs11.h>

#define PKCS11_ERR_ANY_TOKEN (-5)

static CK_FUNCTION_LIST_PTR p11;
static CK_SLOT_ID slot;
static CK_SESSION_HANDLE session = CK_INVALID_HANDLE;
static CK_C_INITIALIZE_ARGS initializeArgs = { NULL, NULL, NULL, NULL, CKF_OS_LOCKING_OK, NULL };
/* The serial number of the card as Initialize or WaitForEventCard last saw it, "" for none. */
static CK_UTF8CHAR seen[17];

static void cardSerial(CK_UTF8CHAR serial[17]);

/* Throws the error code; returns 1 when code is an error, so callers can return at once. */
static int fail(JNIEnv *env, long code)
{
	char message[24];

	if (code == CKR_OK)
		return 0;
	snprintf(message, sizeof message, "%d", (int) code);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
	return 1;
}

/* Loads the named module and initializes it again, so that it lists the tokens present now. */
static CK_RV load(JNIEnv *env, jstring name)
{
	CK_RV (*getFunctionList)(CK_FUNCTION_LIST_PTR_PTR);
	const char *file;
	void *module;

	if (name == NULL)
		return CKR_ARGUMENTS_BAD;
	file = (*env)->GetStringUTFChars(env, name, NULL);
	module = dlopen(file, RTLD_NOW);
	(*env)->ReleaseStringUTFChars(env, name, file);
	if (module == NULL || (getFunctionList = dlsym(module, "C_GetFunctionList")) == NULL)
		return CKR_GENERAL_ERROR;
	if (p11 != NULL)
		p11->C_Finalize(NULL);
	session = CK_INVALID_HANDLE;
	getFunctionList(&p11);
	return p11->C_Initialize(&initializeArgs);
}

/* The first slot with an initialized token, or PKCS11_ERR_ANY_TOKEN. */
static long findCard(CK_SLOT_ID *found)
{
	CK_SLOT_ID slots[64];
	CK_ULONG count = 64, i;
	CK_TOKEN_INFO info;
	CK_RV rv = p11->C_GetSlotList(CK_TRUE, slots, &count);

	if (rv != CKR_OK)
		return rv;
	for (i = 0; i < count; i++) {
		if (p11->C_GetTokenInfo(slots[i], &info) == CKR_OK && (info.flags & CKF_TOKEN_INITIALIZED)) {
			*found = slots[i];
			return CKR_OK;
		}
	}
	return PKCS11_ERR_ANY_TOKEN;
}

/* Throws CKR_CRYPTOKI_NOT_INITIALIZED and returns 1 when no module is loaded yet. */
static int notLoaded(JNIEnv *env)
{
	return p11 == NULL && fail(env, CKR_CRYPTOKI_NOT_INITIALIZED);
}

static jbyteArray toJava(JNIEnv *env, const void *data, CK_ULONG length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);

	(*env)->SetByteArrayRegion(env, array, 0, length, data);
	return array;
}

/* A copy of a Java byte array; the caller frees it. */
static CK_BYTE_PTR fromJava(JNIEnv *env, jbyteArray array, CK_ULONG *length)
{
	CK_BYTE_PTR data;

	*length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	data = malloc(*length + 1);
	if (*length > 0)
		(*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *) data);
	return data;
}

/* The key identifier as CKA_ID: big-endian, without leading zero bytes (1 gives 01). */
static CK_ULONG keyId(jint identifier, CK_BYTE id[4])
{
	CK_ULONG length = 0;
	int shift;

	for (shift = 24; shift >= 0; shift -= 8)
		if (length > 0 || (identifier >> shift) & 0xFF || shift == 0)
			id[length++] = (identifier >> shift) & 0xFF;
	return length;
}

/*
 * Finds the first object of this class, with this label (alias) and CKA_ID when alias is not
 * null. Returns CKR_OK with *object set to CK_INVALID_HANDLE when there is none.
 */
static CK_RV findObject(JNIEnv *env, CK_OBJECT_CLASS objectClass, jstring alias, jint identifier, CK_OBJECT_HANDLE *object)
{
	CK_BYTE id[4];
	CK_ATTRIBUTE template[3] = { { CKA_CLASS, &objectClass, sizeof objectClass } };
	CK_ULONG attributes = 1, count = 0;
	const char *label = NULL;
	CK_RV rv;

	if (p11 == NULL)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (alias != NULL) {
		label = (*env)->GetStringUTFChars(env, alias, NULL);
		template[1] = (CK_ATTRIBUTE) { CKA_LABEL, (void *) label, strlen(label) };
		template[2] = (CK_ATTRIBUTE) { CKA_ID, id, keyId(identifier, id) };
		attributes = 3;
	}
	*object = CK_INVALID_HANDLE;
	rv = p11->C_FindObjectsInit(session, template, attributes);
	if (rv == CKR_OK) {
		rv = p11->C_FindObjects(session, object, 1, &count);
		p11->C_FindObjectsFinal(session);
	}
	if (count == 0)
		*object = CK_INVALID_HANDLE;
	if (label != NULL)
		(*env)->ReleaseStringUTFChars(env, alias, label);
	return rv;
}

/* The value of one attribute of an object, as a Java byte array. */
static jbyteArray getAttribute(JNIEnv *env, CK_OBJECT_HANDLE object, CK_ATTRIBUTE_TYPE type)
{
	CK_ATTRIBUTE attribute = { type, NULL, 0 };
	jbyteArray value;
	CK_RV rv = p11->C_GetAttributeValue(session, object, &attribute, 1);

	if (fail(env, rv))
		return NULL;
	attribute.pValue = malloc(attribute.ulValueLen + 1);
	rv = p11->C_GetAttributeValue(session, object, &attribute, 1);
	value = fail(env, rv) ? NULL : toJava(env, attribute.pValue, attribute.ulValueLen);
	free(attribute.pValue);
	return value;
}

/* An attribute of the key of this class selected by alias and identifier; CKR_KEY_HANDLE_INVALID if there is none. */
static jbyteArray getKeyAttribute(JNIEnv *env, CK_OBJECT_CLASS keyClass, jstring alias, jint identifier, CK_ATTRIBUTE_TYPE type)
{
	CK_OBJECT_HANDLE key;

	if (fail(env, findObject(env, keyClass, alias, identifier, &key)))
		return NULL;
	if (key == CK_INVALID_HANDLE) {
		fail(env, CKR_KEY_HANDLE_INVALID);
		return NULL;
	}
	return getAttribute(env, key, type);
}

/* Signs data with CKM_RSA_PKCS (PKCS#1 v1.5 padding, no hashing) and the key selected. */
static jbyteArray sign(JNIEnv *env, jstring alias, jint identifier, jbyteArray data)
{
	CK_MECHANISM mechanism = { CKM_RSA_PKCS, NULL, 0 };
	CK_OBJECT_HANDLE key;
	CK_ULONG length, signatureLength = 0;
	CK_BYTE_PTR input, signature = NULL;
	jbyteArray result = NULL;
	CK_RV rv = findObject(env, CKO_PRIVATE_KEY, alias, identifier, &key);

	if (rv == CKR_OK && key == CK_INVALID_HANDLE)
		rv = CKR_KEY_HANDLE_INVALID;
	if (fail(env, rv))
		return NULL;
	input = fromJava(env, data, &length);
	rv = p11->C_SignInit(session, &mechanism, key);
	if (rv == CKR_OK)
		rv = p11->C_Sign(session, input, length, NULL, &signatureLength);
	if (rv == CKR_OK) {
		signature = malloc(signatureLength);
		rv = p11->C_Sign(session, input, length, signature, &signatureLength);
	}
	if (!fail(env, rv))
		result = toJava(env, signature, signatureLength);
	free(signature);
	free(input);
	return result;
}

/* Skips the DER item at *p; returns its start, and its whole length in *length. */
static const CK_BYTE *derItem(const CK_BYTE **p, CK_ULONG *length)
{
	const CK_BYTE *start = *p;
	CK_ULONG contentLength = start[1], header = 2, i;

	if (contentLength & 0x80) {
		for (i = 0, contentLength = 0; i < (start[1] & 0x7F); i++)
			contentLength = (contentLength << 8) | start[2 + i];
		header += start[1] & 0x7F;
	}
	*length = header + contentLength;
	*p = start + *length;
	return start;
}

/* The DER subject name of a DER X.509 certificate (its TBS: [0] version, serial, algorithm, issuer, validity, subject). */
static const CK_BYTE *certificateSubject(const CK_BYTE *certificate, CK_ULONG *length)
{
	const CK_BYTE *p = certificate;
	int item;

	p += 2 + ((p[1] & 0x80) ? (p[1] & 0x7F) : 0); /* into the Certificate SEQUENCE */
	p += 2 + ((p[1] & 0x80) ? (p[1] & 0x7F) : 0); /* into the TBSCertificate SEQUENCE */
	if (*p == 0xA0)
		derItem(&p, length);
	for (item = 0; item < 4; item++)
		derItem(&p, length);
	return derItem(&p, length);
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_Initialize(JNIEnv *env, jobject self, jstring name)
{
	if (!fail(env, load(env, name))) {
		cardSerial(seen);
		fail(env, findCard(&slot));
	}
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_OpenSession(JNIEnv *env, jobject self)
{
	if (!notLoaded(env))
		fail(env, p11->C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &session));
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_CloseSession(JNIEnv *env, jobject self)
{
	if (p11 != NULL && session != CK_INVALID_HANDLE)
		p11->C_CloseSession(session);
	session = CK_INVALID_HANDLE;
}

static CK_RV login(JNIEnv *env, CK_USER_TYPE userType, jbyteArray pin)
{
	CK_ULONG length;
	CK_BYTE_PTR bytes = fromJava(env, pin, &length);
	CK_RV rv = p11->C_Login(session, userType, bytes, length);

	free(bytes);
	return rv;
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_Login(JNIEnv *env, jobject self, jint userType, jbyteArray pin)
{
	if (!notLoaded(env))
		fail(env, login(env, userType, pin));
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_Logout(JNIEnv *env, jobject self)
{
	if (p11 != NULL)
		p11->C_Logout(session);
}

/* Sets the user PIN as the security officer: the token's user PIN is then pinUser, and unlocked. */
static CK_RV initPin(JNIEnv *env, jbyteArray pinSO, jbyteArray pinUser)
{
	CK_ULONG length;
	CK_BYTE_PTR bytes;
	CK_RV rv = login(env, CKU_SO, pinSO);

	if (rv != CKR_OK)
		return rv;
	bytes = fromJava(env, pinUser, &length);
	rv = p11->C_InitPIN(session, bytes, length);
	free(bytes);
	p11->C_Logout(session);
	return rv;
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_InitToken(JNIEnv *env, jobject self, jbyteArray pinSO, jbyteArray pinUser)
{
	if (notLoaded(env))
		return;
	CK_UTF8CHAR label[32];
	CK_ULONG length;
	CK_BYTE_PTR bytes = fromJava(env, pinSO, &length);
	CK_RV rv;

	memset(label, ' ', sizeof label);
	memcpy(label, "LpPkcs11", 8);
	if (session != CK_INVALID_HANDLE)
		p11->C_CloseSession(session);
	rv = p11->C_InitToken(slot, bytes, length, label);
	free(bytes);
	if (rv == CKR_OK)
		rv = p11->C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &session);
	if (rv == CKR_OK)
		rv = initPin(env, pinSO, pinUser);
	fail(env, rv);
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_Unlock(JNIEnv *env, jobject self, jbyteArray pinSO, jbyteArray pinUser)
{
	if (!notLoaded(env))
		fail(env, initPin(env, pinSO, pinUser));
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_ChangePassword(JNIEnv *env, jobject self, jbyteArray oldPassword, jbyteArray newPassword)
{
	if (notLoaded(env))
		return;
	CK_ULONG oldLength, newLength;
	CK_BYTE_PTR oldBytes = fromJava(env, oldPassword, &oldLength);
	CK_BYTE_PTR newBytes = fromJava(env, newPassword, &newLength);

	fail(env, p11->C_SetPIN(session, oldBytes, oldLength, newBytes, newLength));
	free(oldBytes);
	free(newBytes);
}

/*
 * Stores the certificate under this alias and identifier, and gives the same label and CKA_ID to
 * the key pair whose modulus is publicKeyModulus, so that the three objects go together.
 */
JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_StoreUserCertificate(JNIEnv *env, jobject self,
		jstring tokenAlias, jint tokenKeyIdentifier, jbyteArray certificate, jbyteArray publicKeyModulus)
{
	if (notLoaded(env))
		return;
	CK_OBJECT_CLASS certificateClass = CKO_CERTIFICATE;
	CK_CERTIFICATE_TYPE certificateType = CKC_X_509;
	CK_BBOOL yes = CK_TRUE;
	CK_BYTE id[4];
	CK_ULONG derLength, modulusLength, subjectLength, count = 0;
	CK_BYTE_PTR der = fromJava(env, certificate, &derLength);
	CK_BYTE_PTR modulus = fromJava(env, publicKeyModulus, &modulusLength);
	const CK_BYTE *subject = certificateSubject(der, &subjectLength);
	const char *label = (*env)->GetStringUTFChars(env, tokenAlias, NULL);
	CK_ATTRIBUTE naming[2] = { { CKA_LABEL, (void *) label, strlen(label) }, { CKA_ID, id, keyId(tokenKeyIdentifier, id) } };
	CK_ATTRIBUTE object[6] = {
		{ CKA_CLASS, &certificateClass, sizeof certificateClass },
		{ CKA_CERTIFICATE_TYPE, &certificateType, sizeof certificateType },
		{ CKA_TOKEN, &yes, sizeof yes },
		{ CKA_SUBJECT, (void *) subject, subjectLength },
		{ CKA_VALUE, der, derLength },
		naming[0] };
	CK_ATTRIBUTE byModulus = { CKA_MODULUS, modulus, modulusLength };
	CK_OBJECT_HANDLE handle, keys[2];
	CK_ULONG i;
	CK_RV rv = p11->C_CreateObject(session, object, 6, &handle);

	if (rv == CKR_OK)
		rv = p11->C_SetAttributeValue(session, handle, &naming[1], 1);
	if (rv == CKR_OK)
		rv = p11->C_FindObjectsInit(session, &byModulus, 1);
	if (rv == CKR_OK) {
		rv = p11->C_FindObjects(session, keys, 2, &count);
		p11->C_FindObjectsFinal(session);
	}
	for (i = 0; rv == CKR_OK && i < count; i++)
		rv = p11->C_SetAttributeValue(session, keys[i], naming, 2);
	(*env)->ReleaseStringUTFChars(env, tokenAlias, label);
	free(der);
	free(modulus);
	fail(env, rv);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_GetUserCertificate__Ljava_lang_String_2I(JNIEnv *env, jobject self,
		jstring tokenAlias, jint tokenKeyIdentifier)
{
	CK_OBJECT_HANDLE certificate;

	if (fail(env, findObject(env, CKO_CERTIFICATE, tokenAlias, tokenKeyIdentifier, &certificate)) || certificate == CK_INVALID_HANDLE)
		return NULL;
	return getAttribute(env, certificate, CKA_VALUE);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_GetUserCertificate__(JNIEnv *env, jobject self)
{
	CK_OBJECT_HANDLE certificate;

	if (fail(env, findObject(env, CKO_CERTIFICATE, NULL, 0, &certificate)))
		return NULL;
	if (certificate == CK_INVALID_HANDLE) {
		fail(env, CKR_OBJECT_HANDLE_INVALID);
		return NULL;
	}
	return getAttribute(env, certificate, CKA_VALUE);
}

JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_GenerateRSAKeyPair(JNIEnv *env, jobject self,
		jstring tokenAlias, jint tokenKeyIdentifier, jint modulusBits, jint publicExponent)
{
	CK_MECHANISM mechanism = { CKM_RSA_PKCS_KEY_PAIR_GEN, NULL, 0 };
	CK_BBOOL yes = CK_TRUE;
	CK_ULONG bits = modulusBits;
	CK_BYTE id[4], exponent[4];
	CK_ULONG exponentLength = keyId(publicExponent, exponent);
	CK_OBJECT_HANDLE existing, publicKey, privateKey;
	const char *label;
	CK_RV rv = findObject(env, CKO_PRIVATE_KEY, tokenAlias, tokenKeyIdentifier, &existing);

	if (rv == CKR_OK && existing != CK_INVALID_HANDLE)
		rv = CKR_FUNCTION_FAILED;
	if (fail(env, rv))
		return;
	label = (*env)->GetStringUTFChars(env, tokenAlias, NULL);
	{
		CK_ATTRIBUTE publicTemplate[6] = {
			{ CKA_TOKEN, &yes, sizeof yes }, { CKA_VERIFY, &yes, sizeof yes },
			{ CKA_MODULUS_BITS, &bits, sizeof bits }, { CKA_PUBLIC_EXPONENT, exponent, exponentLength },
			{ CKA_LABEL, (void *) label, strlen(label) }, { CKA_ID, id, keyId(tokenKeyIdentifier, id) } };
		CK_ATTRIBUTE privateTemplate[6] = {
			{ CKA_TOKEN, &yes, sizeof yes }, { CKA_SIGN, &yes, sizeof yes },
			{ CKA_PRIVATE, &yes, sizeof yes }, { CKA_SENSITIVE, &yes, sizeof yes },
			{ CKA_LABEL, (void *) label, strlen(label) }, { CKA_ID, id, keyId(tokenKeyIdentifier, id) } };

		rv = p11->C_GenerateKeyPair(session, &mechanism, publicTemplate, 6, privateTemplate, 6, &publicKey, &privateKey);
	}
	(*env)->ReleaseStringUTFChars(env, tokenAlias, label);
	fail(env, rv);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_SignWithRSA__Ljava_lang_String_2I_3B(JNIEnv *env, jobject self,
		jstring tokenAlias, jint tokenKeyIdentifier, jbyteArray data)
{
	return sign(env, tokenAlias, tokenKeyIdentifier, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_SignWithRSA___3B(JNIEnv *env, jobject self, jbyteArray data)
{
	return sign(env, NULL, 0, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_GetPublicKey(JNIEnv *env, jobject self, jstring tokenAlias, jint tokenKeyIdentifier)
{
	return getKeyAttribute(env, CKO_PUBLIC_KEY, tokenAlias, tokenKeyIdentifier, CKA_MODULUS);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_GetPublicExponent(JNIEnv *env, jobject self, jstring tokenAlias, jint tokenKeyIdentifier)
{
	return getKeyAttribute(env, CKO_PUBLIC_KEY, tokenAlias, tokenKeyIdentifier, CKA_PUBLIC_EXPONENT);
}

/* The serial number of the card present, or "" when there is none. */
static void cardSerial(CK_UTF8CHAR serial[17])
{
	CK_SLOT_ID card;
	CK_TOKEN_INFO info;

	memset(serial, 0, 17);
	if (findCard(&card) == CKR_OK && p11->C_GetTokenInfo(card, &info) == CKR_OK)
		memcpy(serial, info.serialNumber, 16);
}

/*
 * Returns at the next insertion or removal of a card, or at once if the card changed since
 * Initialize or the last wait looked. A module that cannot wait for slot events is polled about
 * once a second, initialized again each time so that it lists its tokens anew.
 */
JNIEXPORT void JNICALL Java_com_tordafen_pkcs11_JNIPkcs11Driver_WaitForEventCard(JNIEnv *env, jobject self,
		jstring pkcs11LibraryName, jboolean bWaitForeverOnTokenRemove)
{
	CK_UTF8CHAR now[17];
	CK_SLOT_ID eventSlot;
	CK_RV rv = CKR_OK;

	if (pkcs11LibraryName != NULL && (*env)->GetStringUTFLength(env, pkcs11LibraryName) > 0)
		rv = load(env, pkcs11LibraryName);
	else if (p11 == NULL)
		rv = CKR_CRYPTOKI_NOT_INITIALIZED;
	if (fail(env, rv))
		return;
	rv = p11->C_WaitForSlotEvent(0, &eventSlot, NULL);
	if (rv != CKR_FUNCTION_NOT_SUPPORTED) {
		fail(env, rv);
		return;
	}
	rv = CKR_OK;
	cardSerial(now);
	while (rv == CKR_OK && memcmp(seen, now, 17) == 0) {
		sleep(1);
		p11->C_Finalize(NULL);
		session = CK_INVALID_HANDLE;
		rv = p11->C_Initialize(&initializeArgs);
		cardSerial(now);
	}
	memcpy(seen, now, 17);
	fail(env, rv);
}
