/*
 * Static helpers for hashing, AES and RSA encryption, building RSA keys from encoded bytes,
 * generating keys and random bytes, and hex encoding. The methods share no mutable state;
 * encryptAES and decryptAES share the fixed ivBytes, so data from one decrypts only through the
 * other with the same key. fixAesKeyLength can shape a raw key for those two methods first.
 * Failures are generally caught, logged only when FileLogger.FULL_LOG_ENABLED is set, and reported
 * as null or an empty array; getMessageDigest instead throws IllegalArgumentException.
 */
package com.mivilin.ignition.android.util;

import biz.source_code.base64Coder.Base64Coder;

import com.mivilin.ignition.android.guardian.GuardianInterface;

import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Util class, for cryptographic operations.
 */
public class CryptTool {
	private static FileLogger.Logger logger = FileLogger.getLogger("CryptTool");

	/**
	 * Indexed by a nibble value 0 to 15 to get its uppercase hex digit in getHex.
	 */
	static final String HEXES = "0123456789ABCDEF";

	/**
	 * Key read only by decryptAESWithOldPersistKey; its 16 bytes make it an AES-128 key.
	 */
	public static final byte[] OLD_AES_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Codes mapped to JCA digest names by the switch in getMessageDigest; any code outside 1 to 7
	 * is rejected there.
	 */
	public static final int DIGEST_ALGORITHM_MD2 = 1;
	public static final int DIGEST_ALGORITHM_MD5 = 2;
	public static final int DIGEST_ALGORITHM_SHA = 3;
	public static final int DIGEST_ALGORITHM_SHA1 = 4; 
	public static final int DIGEST_ALGORITHM_SHA256 = 5;
	public static final int DIGEST_ALGORITHM_SHA384 = 6;
	public static final int DIGEST_ALGORITHM_SHA512 = 7;

	/**
	 * CBC with PKCS5 padding always adds 1 to 16 bytes, so 20 plaintext bytes become 32 and 16
	 * become 32.
	 */
	public static final String AES = "AES/CBC/PKCS5Padding";
	public static final String RSA = "RSA";

	// for the serialized AES 
	private static byte[] ivBytes = new byte[] {
		// iv
		0x00, 0x00, 0x00, 0x01, 0x04, 0x05, 0x06, 0x07,
		// seq
		0, 0, 0, 0, 0, 0, 0, 1
	};

	/**
	 * Only static members are meant to be used.
	 */
	private CryptTool() {
		super();
		// prvevent instantiation
	}

	/**
	 * Creates a Message Digest, which is simply a hash value.
	 * <br/>
	 * Can support many algorithms. The algorithm is one of DIGEST_ALGORITHM_*
	 * constant value. Optionally two messages can be added to the digest-
	 * calculation.
	 * 
	 * @param message1 one of the messages to sign (optionally null)
	 * @param message2 the second messages to sign (optionally null)
	 * @param algorithm the algorithm to apply
	 * @return the message digest hash
	 */
	public static byte[] getMessageDigest(String message1, String message2, 
			int algorithm) {
		// Stays null when the code matches no case or getInstance fails, and the null check below
		// turns both into an exception.
		MessageDigest md = null;

		try {
			switch (algorithm) {
			case DIGEST_ALGORITHM_MD2:
				md = MessageDigest.getInstance("MD2");
				break;
			case DIGEST_ALGORITHM_MD5:
				md = MessageDigest.getInstance("MD5");
				break;
			case DIGEST_ALGORITHM_SHA:
				md = MessageDigest.getInstance("SHA");
				break;
			case DIGEST_ALGORITHM_SHA1: 
				md = MessageDigest.getInstance("SHA-1");
				break;
			case DIGEST_ALGORITHM_SHA256: 
				md = MessageDigest.getInstance("SHA-256");
				break;
			case DIGEST_ALGORITHM_SHA384: 
				md = MessageDigest.getInstance("SHA-384");
				break;
			case DIGEST_ALGORITHM_SHA512: 
				md = MessageDigest.getInstance("SHA-512");
				break;
			}
		} catch (Exception e) {
			// The failure is only logged here; control falls through to the null check.
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e(e.getMessage());
			}
		}

		if (md == null)
			throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm);
		// Both messages feed one digest in order, so ("ab", "c") hashes the same as ("a", "bc");
		// getBytes uses the platform default charset.
		if (message1 != null)
			md.update(message1.getBytes());
		if (message2 != null)
			md.update(message2.getBytes());

		return md.digest();
	}


	/**
	 * Calculates specified digest of a single message
	 * @param message1 the message to hash (optionally null)
	 * @param algorithm one of the DIGEST_ALGORITHM_* constants
	 * @return the message digest hash
	 */
	public static byte[] getMessageDigest(String message1, int algorithm) {
		// Passing null as the second message makes this a digest of message1 alone.
		return getMessageDigest(message1, null, algorithm);
	}

	/**
	 * Calculates specified digest of a file
	 * @param path the file to hash
	 * @param digestString (MD5, SHA1)
	 * @return the digest, or an empty array on error
	 */

	public static byte[] getFileDigest(String path, String digestString) {

		// Preset to an empty array so that any failure below returns zero length.
		byte[] buffer, digest = new byte[0];

		int unitsize;
		int bufferSize = 16 * 1024;

		long startTime, endTime, read;

		buffer = new byte[bufferSize];

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
			startTime = System.currentTimeMillis();
			MessageDigest hashSum = MessageDigest.getInstance(digestString);

			long fileLength = file.length(); /* the length of a file is long (64b) */
			read = 0;

			// The loop is bounded by the length taken once before reading.
			while(read < fileLength){

				// Takes the smaller of the buffer size and the remaining bytes; a 40000-byte file
				// is read as 16384, 16384, then 7232.
				unitsize = (int) (((fileLength - read) >= bufferSize) ? bufferSize : (fileLength - read));
				file.read(buffer, 0, unitsize);

				hashSum.update(buffer, 0, unitsize);
				read += unitsize;
			}

			// The finally block closes it again, which also covers the exception path.
			file.close();

			digest = hashSum.digest();

			endTime = System.currentTimeMillis();

			if (FileLogger.FULL_LOG_ENABLED)
				logger.d("File " + digestString + " hash calculation time: " + (endTime - startTime) + " ms");

		}
		catch (Exception e) {
			// On any failure the exception goes to GuardianInterface.handleException and the empty
			// array is returned.
			GuardianInterface.handleException(e);
		}
		finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception ex) {
					if (FileLogger.FULL_LOG_ENABLED)
						logger.e(ex.getMessage());
				}
			}
		}

		return digest;

	}


	public static String decrypt(String hash) {
		return "";
	}

	/**
	 * The key must be 16, 24 or 32 bytes for AES; on failure this returns null, unlike decryptAES.
	 */
	public static byte[] encryptAES(byte[] cleanData, byte[] aes_key) {
		byte[] encrypted = new byte[0];

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(aes_key, CryptTool.AES);

			Cipher cipher = Cipher.getInstance(CryptTool.AES);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
					ivBytes));

			// Sized by getOutputSize, which for this padded mode already equals the full
			// ciphertext length, so the array is returned whole.
			encrypted = new byte[cipher.getOutputSize(cleanData.length)];
			int ctLength = cipher.update(cleanData, 0, cleanData.length,
					encrypted, 0);
			ctLength += cipher.doFinal(encrypted, ctLength);
		} catch (Exception e) {
			encrypted = null;
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e(e.getMessage());
			}
		}

		return encrypted;
	}

	/**
	 * Uses the same fixed IV as encryptAES; on failure the empty array is returned rather than
	 * null.
	 */
	public static byte[] decryptAES(byte[] cryptedData, byte[] aes_key) {
		byte[] decrypted = new byte[0];

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(aes_key, CryptTool.AES);

			Cipher cipher = Cipher.getInstance(CryptTool.AES);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(
					ivBytes));

			// For decryption getOutputSize counts the padding, so the buffer can be up to one
			// block longer than the plaintext.
			byte[] outbuf = new byte[cipher.getOutputSize(cryptedData.length)];
			int ptLength = cipher.update(cryptedData, 0, cryptedData.length,
					outbuf, 0);
			ptLength += cipher.doFinal(outbuf, ptLength);
			// Trims to the real plaintext length: a 32-byte ciphertext of 16 plaintext bytes gives
			// a 32-byte outbuf and ptLength 16, so 16 bytes are copied.
			if(outbuf.length == ptLength){
				decrypted = outbuf;
			}
			else{
				decrypted = new byte[ptLength];
				System.arraycopy(outbuf, 0, decrypted,0 , ptLength);
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return decrypted;
	}

	public static String decryptAESWithOldPersistKey(String encryptedBase64String) {

		try {
			// Input is Base64 text; the "AES" transformation below uses the provider's default
			// mode and padding, and no IV is passed.
			byte[] encrypted = Base64Coder.decode(encryptedBase64String);
			Cipher cipher = Cipher.getInstance("AES"); 
			SecretKeySpec skeySpec = new SecretKeySpec(OLD_AES_KEY, "AES"); 
			cipher.init(Cipher.DECRYPT_MODE, skeySpec); 
			byte[] decrypted = cipher.doFinal(encrypted); 

			return new String(decrypted);
		}
		catch(java.security.InvalidKeyException ex){
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("decryptAESWithOldPersistKey ERROR (it's normal for IGNA V2 crypted value detection): " + ex.getMessage());
			}
		}
		catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("decryptAESWithOldPersistKey ERROR (it's normal for IGNA V2 crypted value detection): " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * This method pads the AES key bytes with leading zeros to 16 or 32 bytes length
	 * 
	 * @param aesKey - the key requires extension to 16 or 32 bytes length
	 * @return the corrected AES key
	 */
	public static byte[] fixAesKeyLength(byte[] aesKey){

		byte[] paddedKey;

		// Lengths other than 16 and below 32 are padded; 16, 32 and longer keys are returned
		// unchanged, as the same array.
		if(aesKey.length != 16 && aesKey.length < 32){
			if(aesKey.length <= 16)
				paddedKey = new byte[16];
			else
				paddedKey = new byte[32];

			// Number of leading zero bytes: a 10-byte key gets 6 to reach 16, a 20-byte key gets
			// 12 to reach 32, and an empty key becomes 16 zeros.
			int shift = paddedKey.length - aesKey.length;

			for(int i = shift; i < paddedKey.length; i++){

				// Copies right-aligned, so the original bytes occupy the tail of the padded key.
				paddedKey[i] = aesKey[i - shift];

			}
		}
		else{
			paddedKey = aesKey;
		}

		return paddedKey;
	}

	/**
	 * method is a JCA digest name such as "SHA-256"; an unknown name yields null.
	 */
	public static byte[] createHash(String method, byte[] input){
		byte[] output = null;

		try {
			MessageDigest sha = MessageDigest.getInstance(method);
			sha.update(input);
			output = sha.digest();
		} catch (NoSuchAlgorithmException e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("createHash: " + e.getMessage());
			}
		}

		return output;
	}

	/**
	 * rsaMethod is a Cipher transformation; a single doFinal is used, so with RSA the data must
	 * fit in one block for the key size. Returns null on failure.
	 */
	public static byte[] encryptBytes(String rsaMethod, byte[] cleanData,  Key key){

		byte[] crypt = null;

		try{
			Cipher c = Cipher.getInstance(rsaMethod);
			c.init(Cipher.ENCRYPT_MODE, key);
			crypt = c.doFinal(cleanData);
		} catch(Exception ex){

			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("encryptBytes: " + ex.getMessage());
			}

		}

		return crypt;
	}

	/**
	 * Counterpart of encryptBytes with the same transformation and single doFinal; null on
	 * failure.
	 */
	public static byte[] decryptBytes(String rsaMethod, byte[] cryptedData,  Key key){

		byte[] output = null;

		try{
			Cipher c = Cipher.getInstance(rsaMethod);
			c.init(Cipher.DECRYPT_MODE, key);
			output = c.doFinal(cryptedData);
		} catch(Exception ex){
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("decryptBytes: " + ex.getMessage());
			}
		}

		return output;
	}

	/**
	 * Expects PKCS#8 DER-encoded bytes; returns null if parsing fails.
	 */
	public static PrivateKey createRSAPrivateKeyFromBytes(byte[] privateKeyBytes){
		PrivateKey privateKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(CryptTool.RSA);

			EncodedKeySpec privateKeySpec =
				new PKCS8EncodedKeySpec(privateKeyBytes);
			privateKey =  keyFactory.generatePrivate(privateKeySpec);

		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("createRSAPrivateKeyFromBytes: "  + e.getMessage());
			}
		} 

		return privateKey;
	}

	/**
	 * Expects X.509 SubjectPublicKeyInfo DER-encoded bytes; returns null if parsing fails.
	 */
	public static PublicKey createRSAPublicKeyFromBytes(byte[] publicKeyBytes){
		PublicKey publicKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(CryptTool.RSA);

			EncodedKeySpec publicKeySpec =
				new X509EncodedKeySpec(publicKeyBytes);
				publicKey =  keyFactory.generatePublic(publicKeySpec);

		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("createRSAPublicKeyFromBytes: " + e.getMessage());
			}
		} 


		return publicKey;
	}

	/**
	 * keyLen is the modulus size in bits; only NoSuchAlgorithmException is caught, giving null.
	 */
	public static KeyPair generateNewRSAKeyPair(int keyLen){        
		KeyPair kp = null;
		try{
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

			keyGen.initialize(keyLen);		
			kp = keyGen.genKeyPair();

			if (FileLogger.FULL_LOG_ENABLED) {
				logger.i("Generating key/value pair using " + kp.getPrivate().getAlgorithm() + " algorithm. Provider: " + keyGen.getProvider().getName());
				logger.i("Private Key Format : " + kp.getPrivate().getFormat());
				logger.i("Public  Key Format : " + kp.getPublic().getFormat());        	
			}
		}
		catch(NoSuchAlgorithmException nsa)
		{
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Random generation ERROR : " + nsa.getMessage());
			}
		}

		return kp;
	}

	public static byte[] generateRandomBytes(int count){
		byte[] output = null;
		try{
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			// generateSeed returns count bytes from the seeding source rather than from the
			// generator's stream; null if SHA1PRNG is unavailable.
			output = sr.generateSeed(count);
		}
		catch(NoSuchAlgorithmException nsa)
		{
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Random generation ERROR : " + nsa.getMessage());
			}
		}

		return output;
	}

	/**
	 * keySize is in bits; the generated key's encoded bytes are wrapped in a SecretKeySpec, and
	 * null is returned on any failure.
	 */
	public static SecretKeySpec generateKey(String algorithm, int keySize){

		SecretKeySpec kspec = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
			kgen.init(keySize);
			SecretKey key = kgen.generateKey();

			kspec = new SecretKeySpec(key.getEncoded(),algorithm);

		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e(e.getMessage());
			}
		} 


		return kspec;
	}


	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking keeps negative bytes in range and the high nibble comes first: {0x1F, (byte)
			// 0xA0} gives "1FA0"; the output is always twice the input length.
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}



}
