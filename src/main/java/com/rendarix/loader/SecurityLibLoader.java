/*
 * Checks a detached signature over a native security library and loads that library only when the
 * check passes. authenticate is the entry point. It first reads a system property. It then picks a
 * signature asset and a library source, based on whether the app is an unmodified system app and
 * on the board and SDK level, and reads both into static byte arrays. For other apps it also
 * copies the library asset into a private directory. verifySignatureAndLoad then checks those
 * bytes against the embedded certificate, loads the library from the matching path and asks
 * Authenticate for a result. All of this state is static, so it is shared by every instance and
 * kept across calls.
 */
package com.rendarix.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.symbol.osx.proxyframework.Authenticate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SecurityLibLoader {

	/**
	 * Set from Signature.verify on each verification; being static, the last result is visible to
	 * every instance.
	 */
	private static boolean signatureVerified = false;
	/**
	 * Becomes true only when a library was loaded and Authenticate.symbolSecurityAuthenticate
	 * returned non-null; it is what verifySignatureAndLoad returns once verification succeeds.
	 */
	private static boolean authenticated = false;
	/**
	 * Holds a file under systemLibDir for system apps and the library asset for other apps;
	 * authenticate later reassigns it to the private copy before closing it.
	 */
	private static InputStream libStream = null;
	private static InputStream certStream = null;
	private static InputStream assetCertStream = null;
	/**
	 * The bytes the signature is checked over; authenticate fills this before calling
	 * verifySignatureAndLoad.
	 */
	private static byte[] libBytes = null;
	/**
	 * Signature read from the .pem asset chosen by board and SDK level; it is tried first.
	 */
	private static byte[] certSignatureBytes = null;
	/**
	 * Always read from sysCertFileName, and tried only when certSignatureBytes does not verify.
	 */
	private static byte[] fallbackSignatureBytes = null;
    /**
     * Bytes read back from the private copy; set only when that copy had to be created, otherwise
     * left at an earlier call's value or null.
     */
    private static byte[] sideloadLibBytes = null;
	private static String logTag = "AcmeSec";
	private static String assetsDirName = "assets";
	private static String sysCertFileName = "signatureCerSys.pem";
	private static String pieCertFileName = "signatureCerForPie.pem";
	private static String hwkCertFileName = "signatureCerSysHwk.pem";
	private static String securityLibName = "libZebraSecurity.so";
	private static String genSymbolLibName = "libGenSymbolSecurity.so";
	private static String systemLibDir = "/system/lib64";
	private static String vendorLibDir = "/vendor/lib64";
	/**
	 * Private copy of the library for non-system apps; authenticate deletes it after every
	 * verification attempt.
	 */
	private static File tempLibFile = null;
	/**
	 * Set only after System.load returns; never reset, so it stays true for later calls in the
	 * same process.
	 */
	private static boolean libLoaded = false;
	
	/**
	 * Assigned at the start of authenticate; isVendorInstalled and isSystemApp read it, so they
	 * must not run before authenticate sets it.
	 */
	private Context appContext;

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams; any
	 * exception is printed and not rethrown, so the caller gets no failure signal.
	 */
	private void copyStreamToFile(InputStream in, File outFile) {
		try {
			OutputStream out = new FileOutputStream(outFile);
			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True for every SDK level below 28, not only Oreo: SDK 26 or 27 gives true, SDK 28 gives
	 * false.
	 */
	private boolean isOreoDevice() {
		boolean isOreo = false;
		if (Build.VERSION.SDK_INT < 28) { // PIE VERSION
			Log.e(logTag, "Oreo Device !!");
			isOreo = true;
		}
		return isOreo;
	}

	/**
	 * Returns false when verification fails or when anything before loading throws. After a
	 * successful verification it returns authenticated, which a load error leaves at its previous
	 * value.
	 */
	private boolean verifySignatureAndLoad(Context context, boolean isSys) {
		try {
			CertificateFactory x509CertFact = CertificateFactory.getInstance("X.509");

			InputStream certStreamFromCertBytes = new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT));
			X509Certificate x509Cert = (X509Certificate) x509CertFact.generateCertificate(certStreamFromCertBytes);
			// The algorithm is taken from the certificate's own signature, so the library
			// signature has to use that same algorithm.
			Signature sig = Signature.getInstance(x509Cert.getSigAlgName());
			sig.initVerify(x509Cert);
			sig.update(libBytes);
			signatureVerified = sig.verify(certSignatureBytes);

			if (!signatureVerified) {
				// Retry with the signature stored in the assets
				assetCertStream = context.getAssets().open(sysCertFileName);
				// Signature.verify resets the object to its state after initVerify, which is why
				// libBytes must be fed again before the second signature is checked.
				fallbackSignatureBytes = readStreamBytes(assetCertStream);
				sig.update(libBytes);
				signatureVerified = sig.verify(fallbackSignatureBytes);
			}

			if (signatureVerified) {
				Log.d(logTag, "Signature Verified Successfully !!!!");

				try {
					// For System App load from system/partition
					if (isSys) {
						Log.d(logTag, "loading from system app");
						// isVendorInstalled is false only for an APK under /vendor/ on SDK 28 or
						// later, so such apps load from vendorLibDir and every other system app
						// loads from systemLibDir.
						if (isVendorInstalled()) {
							File sysLibFile = new File(systemLibDir + "/" + securityLibName);
							if (sysLibFile.exists()) {
								System.load(systemLibDir + "/" + securityLibName);
								libLoaded = true;
							} else {
								// fall back to the alternative library
								System.load(systemLibDir + "/" + genSymbolLibName);
								libLoaded = true;
							}
						} else {
							File vendorSysLibFile = new File(vendorLibDir + "/" + securityLibName);
							if (vendorSysLibFile.exists()) {
								System.load(vendorLibDir + "/" + securityLibName);
								libLoaded = true;
							} else {
								// fall back to the alternative library
								System.load(vendorLibDir + "/" + genSymbolLibName);
								libLoaded = true;
							}
						}
					} else { // for SideLoaded Apps, load from assets folder
						// Loads only when the private copy matches the verified bytes exactly.
						// Arrays.equals against a null sideloadLibBytes is false, so a copy left
						// over from an earlier run is not loaded.
						if (Arrays.equals(libBytes, sideloadLibBytes)) {
							// Same directory and file name that authenticate used for tempLibFile;
							// mode 0 is Context.MODE_PRIVATE.
							String sideloadedLibPath = context.getDir(assetsDirName, 0).getAbsolutePath() + "/" + securityLibName;
							Log.d(logTag, "loading from " + "sideload app");
							System.load(sideloadedLibPath);
							libLoaded = true;
						}
					}

					// The short-circuit keeps the Authenticate call from running when no library
					// was loaded in this process.
					if (libLoaded && Authenticate.symbolSecurityAuthenticate() != null) {
						authenticated = true;
						Log.i(logTag, "Authentication Pass..!! ");
					} else {
						authenticated = false;
						Log.i(logTag, "Authentication Failed..!! ");
					}

				} catch (UnsatisfiedLinkError er) {
					// UnsatisfiedLinkError is an Error rather than an Exception, so it needs its
					// own catch; in both catches authenticated is left unchanged and returned.
					er.printStackTrace();
					Log.e(logTag, "Secure library loading failed..!!");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				Log.i(logTag, "Signature Verification Failed..!!");
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		return authenticated;
	}

	/**
	 * Sizes the array from available() and fills it with a single read. Any exception yields null,
	 * which makes the later Signature.update or verify throw, so verification fails.
	 */
	private synchronized byte[] readStreamBytes(InputStream in) {
		byte[] stream = null;
		try { 
			stream = new byte[in.available()]; 
			in.read(stream);
		} catch (Exception e) {
			Log.e(logTag, "Certificate reading  failed !!");
			stream = null;
		}
		return stream;
	}
	
	/**
	 * Returns true on every device below SDK 28 and for any APK outside /vendor/. Returns false
	 * when package info can't be read. Example: on SDK 28 a sourceDir of /vendor/app/X/X.apk gives
	 * false.
	 */
	private boolean isVendorInstalled() {
		boolean isVendor = true;

		// Vendor Installed only for OEM Android Pie Devices But Not for Oreo
		if (isOreoDevice()) {
			return isVendor;
		}

		ApplicationInfo appInfo = null;
		String packageName = appContext.getPackageName();
		try {
			appInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);

			if (appInfo.sourceDir != null && appInfo.sourceDir.startsWith("/vendor/")) {
				isVendor = false;
				Log.e(logTag, "apk path = " + appInfo.sourceDir);
			}
		} catch (Exception e) {
			isVendor = false;
			Log.e(logTag, "Package info not available");
		}

		return isVendor;
	}
	
	/**
	 * True only when FLAG_SYSTEM is set and FLAG_UPDATED_SYSTEM_APP is not, so an updated system
	 * app is handled like a sideloaded one.
	 */
	private boolean isSystemApp() {
		boolean isSystemApp = false;
		ApplicationInfo appInfo = null;
		String packageName = appContext.getPackageName();
		try {
			appInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
				isSystemApp = true;
			}
		} catch (final Exception e) {
			Log.e(logTag, "Package info not available");
		}
		return isSystemApp;
	}
	
	/**
	 * Reads the hidden android.os.SystemProperties.get through reflection. Only the exact string
	 * "true" enables the signed path, and any reflection failure counts as unsupported.
	 */
	private boolean isSymbolSupported() {
		boolean isSymbolSupported = true;
		
		try {
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method get = systemPropertiesClass.getDeclaredMethod("get", String.class);

			get.setAccessible(true);					// Method invoke the getter method
			// String.valueOf turns a null result into the text "null", so the equals call below
			// cannot throw.
			String version = String.valueOf(get.invoke(null, "ro.symbol.osx.ss_support"));		
			if (!version.equals("true"))
				isSymbolSupported = false;
			
		} catch (Exception e) {
			e.printStackTrace();
			isSymbolSupported = false;
        }
		return isSymbolSupported;
	}

	// Authentication
	public boolean authenticate(Context context) {
		boolean status = false;
		// Must be set before isSystemApp and isVendorInstalled run, since both read appContext.
		appContext = context;
		
		if (isSymbolSupported()) {
			boolean isSystemApp = isSystemApp();
			try {
				// system app
				if (isSystemApp) {
					// Boards whose name contains this text always use hwkCertFileName; other
					// boards choose between the system and Pie signatures by SDK level.
					final String DEVICE1_BOARD = "msm8937"; // board that uses its own certificate
					if (String.valueOf(Build.BOARD).contains(DEVICE1_BOARD)) {
						certStream = appContext.getAssets().open(hwkCertFileName);
					} else {
						if (isOreoDevice()) {
							Log.i(logTag, "SS called from OREO device");
							certStream = appContext.getAssets().open(sysCertFileName);
						} else {
							Log.i(logTag, "SS called from PIE device");
							certStream = appContext.getAssets().open(pieCertFileName);
						}
					}

					// Same fallback order as the system-app load in verifySignatureAndLoad: the
					// main library first, then genSymbolLibName.
					String libInUse = systemLibDir + "/" + securityLibName;
					File libFile = new File(libInUse);
					// fall back to the alternative library
					if (libFile.exists()) {
						libStream = new FileInputStream(libFile);
					} else {
						libInUse = systemLibDir + "/" + genSymbolLibName;
						libFile = new File(libInUse);
						// If neither file exists, FileInputStream throws and the catch below
						// returns false before any verification.
						libStream = new FileInputStream(libFile);
					}

				} else {
					// sideloaded app
					Log.i(logTag, "SS called from Sideloaded app");

					// Sideloaded apps always use the Pie signature and verify the library bundled
					// as an asset, whatever the SDK level.
					certStream = appContext.getAssets().open(pieCertFileName);
					libStream = appContext.getAssets().open(securityLibName); // Comparison
				}

				// Must run before the copy step below, which reassigns libStream to the copied
				// file.
				libBytes = readStreamBytes(libStream);
				certSignatureBytes = readStreamBytes(certStream);

				Log.e(logTag, "calling from system app = " + isSystemApp);

				if (!isSystemApp) {
					// get temporary location on device for storing library
					tempLibFile = new File(appContext.getDir(assetsDirName, Context.MODE_PRIVATE),
							securityLibName);

					if (!tempLibFile.exists()) {
						libStream = appContext.getAssets().open(securityLibName);
						tempLibFile.createNewFile();
						copyStreamToFile(libStream, tempLibFile);
						// Reading back from the written file makes the comparison in
						// verifySignatureAndLoad cover what actually landed on disk, not just the
						// asset.
						libStream = new FileInputStream(tempLibFile);
						sideloadLibBytes = readStreamBytes(libStream);
					}
				}

				// Closes the last stream assigned to each field; any earlier libStream was already
				// closed by copyStreamToFile.
				certStream.close();
				libStream.close();

			} catch (Exception e) {
				e.printStackTrace();
				return status;
			}

			// Verification uses only the static byte arrays filled above, so it can run after the
			// streams are closed.
			boolean output = verifySignatureAndLoad(appContext, isSystemApp);
			// Runs whether or not verification passed, so the next call starts without a private
			// copy.
			if (tempLibFile != null && tempLibFile.exists()) {
				tempLibFile.delete();
				Log.e(logTag, "Temp file deleted..!! ");
			}

			if (output) {
				status = true;
			}
		} else {
			try {
				// System.loadLibrary maps this short name to libGenSymbolSecurity.so on the app's
				// library search path.
				String libInUse = "GenSymbolSecurity";
				System.loadLibrary(libInUse);
				Log.i(logTag, "SS loaded for legacy devices!! ");
				status = true;
			} catch (Error error) {
				error.printStackTrace();
				// A dlopen failure is treated as a genuine device whose system library a
				// sideloaded app cannot open, so the method still returns true; any other Error
				// returns false.
				if (error.getMessage().contains("dlopen failed")) {
					Log.e(logTag, "Authentic device but sys lib can not load from sideloaded app!! ");
					status = true;
				} else {
					Log.e(logTag, "Non Acme Device!! ");
				}
			}
		}
		return status;
	}
	
	/**
	 * Base64 text of the X.509 certificate held as character bytes; verifySignatureAndLoad decodes
	 * it with Base64.DEFAULT on every call.
	 */
	public static final byte[] certBase64 = { 77, 73, 73, 69, 65, 122, 67, 67, 65, 117, 117, 103, 65, 119, 73, 66, 65, 103, 73,
			74, 65, 79, 113, 101, 82, 114, 65, 85, 83, 117, 78, 107, 77, 65, 48, 71, 67, 83, 113, 71, 83, 73, 98, 51,
			68, 81, 69, 66, 67, 119, 85, 65, 77, 73, 71, 88, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 69, 119,
			74, 86, 85, 122, 69, 76, 77, 65, 107, 71, 65, 49, 85, 69, 67, 65, 119, 67, 84, 108, 107, 120, 69, 122, 65,
			82, 66, 103, 78, 86, 66, 65, 99, 77, 67, 107, 104, 118, 98, 72, 82, 122, 100, 109, 108, 115, 98, 71, 85,
			120, 71, 122, 65, 90, 66, 103, 78, 86, 66, 65, 111, 77, 69, 108, 112, 108, 89, 110, 74, 104, 73, 70, 82,
			108, 89, 50, 104, 117, 98, 50, 120, 118, 90, 50, 108, 108, 99, 122, 69, 112, 77, 67, 99, 71, 65, 49, 85, 69,
			67, 119, 119, 103, 82, 87, 53, 48, 90, 88, 74, 119, 99, 109, 108, 122, 90, 83, 66, 87, 97, 88, 78, 112, 89,
			109, 108, 115, 97, 88, 82, 53, 73, 67, 89, 103, 84, 87, 57, 105, 97, 87, 120, 112, 100, 72, 107, 120, 72,
			106, 65, 99, 66, 103, 78, 86, 66, 65, 77, 77, 70, 86, 112, 108, 89, 110, 74, 104, 73, 70, 78, 53, 98, 87,
			74, 118, 98, 67, 66, 84, 90, 87, 78, 49, 99, 109, 108, 48, 101, 84, 65, 101, 70, 119, 48, 120, 79, 84, 65,
			120, 77, 84, 69, 121, 77, 68, 77, 122, 77, 106, 70, 97, 70, 119, 48, 48, 78, 106, 65, 49, 77, 106, 107, 121,
			77, 68, 77, 122, 77, 106, 70, 97, 77, 73, 71, 88, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 69, 119,
			74, 86, 85, 122, 69, 76, 77, 65, 107, 71, 65, 49, 85, 69, 67, 65, 119, 67, 84, 108, 107, 120, 69, 122, 65,
			82, 66, 103, 78, 86, 66, 65, 99, 77, 67, 107, 104, 118, 98, 72, 82, 122, 100, 109, 108, 115, 98, 71, 85,
			120, 71, 122, 65, 90, 66, 103, 78, 86, 66, 65, 111, 77, 69, 108, 112, 108, 89, 110, 74, 104, 73, 70, 82,
			108, 89, 50, 104, 117, 98, 50, 120, 118, 90, 50, 108, 108, 99, 122, 69, 112, 77, 67, 99, 71, 65, 49, 85, 69,
			67, 119, 119, 103, 82, 87, 53, 48, 90, 88, 74, 119, 99, 109, 108, 122, 90, 83, 66, 87, 97, 88, 78, 112, 89,
			109, 108, 115, 97, 88, 82, 53, 73, 67, 89, 103, 84, 87, 57, 105, 97, 87, 120, 112, 100, 72, 107, 120, 72,
			106, 65, 99, 66, 103, 78, 86, 66, 65, 77, 77, 70, 86, 112, 108, 89, 110, 74, 104, 73, 70, 78, 53, 98, 87,
			74, 118, 98, 67, 66, 84, 90, 87, 78, 49, 99, 109, 108, 48, 101, 84, 67, 67, 65, 83, 73, 119, 68, 81, 89, 74,
			75, 111, 90, 73, 104, 118, 99, 78, 65, 81, 69, 66, 66, 81, 65, 68, 103, 103, 69, 80, 65, 68, 67, 67, 65, 81,
			111, 67, 103, 103, 69, 66, 65, 78, 75, 48, 118, 114, 114, 84, 76, 74, 55, 54, 49, 116, 109, 52, 117, 69, 53,
			115, 51, 107, 105, 83, 117, 69, 122, 115, 112, 70, 97, 87, 68, 86, 47, 98, 81, 86, 113, 115, 117, 67, 114,
			119, 87, 99, 97, 50, 78, 106, 119, 102, 49, 76, 109, 57, 68, 83, 82, 109, 103, 50, 111, 122, 88, 110, 122,
			111, 67, 56, 120, 71, 54, 121, 70, 79, 80, 75, 84, 84, 102, 110, 80, 106, 49, 56, 114, 76, 102, 110, 82, 52,
			77, 54, 74, 75, 56, 47, 119, 87, 66, 66, 48, 56, 117, 105, 99, 73, 116, 77, 119, 71, 75, 86, 68, 108, 114,
			108, 112, 83, 47, 121, 111, 75, 47, 72, 79, 112, 78, 48, 53, 43, 101, 81, 121, 111, 70, 50, 78, 108, 51, 55,
			114, 89, 70, 84, 87, 80, 104, 115, 109, 78, 76, 84, 103, 88, 52, 83, 90, 52, 78, 103, 78, 111, 103, 122, 77,
			67, 107, 80, 66, 76, 73, 43, 83, 118, 121, 50, 48, 82, 84, 67, 67, 69, 87, 48, 55, 89, 87, 107, 78, 120, 72,
			75, 68, 70, 117, 103, 70, 71, 43, 87, 119, 70, 69, 108, 106, 87, 122, 52, 107, 86, 116, 118, 71, 111, 119,
			101, 81, 73, 106, 81, 81, 68, 119, 83, 99, 43, 81, 73, 104, 76, 71, 73, 77, 76, 119, 113, 116, 89, 103, 85,
			90, 56, 73, 114, 86, 78, 121, 99, 121, 82, 110, 87, 43, 81, 80, 110, 75, 119, 88, 65, 90, 120, 90, 103, 57,
			117, 67, 121, 90, 51, 104, 80, 122, 100, 56, 114, 101, 67, 100, 115, 118, 77, 67, 48, 72, 86, 66, 83, 99,
			82, 66, 122, 107, 106, 106, 70, 111, 84, 70, 109, 119, 110, 76, 51, 114, 86, 121, 79, 75, 49, 105, 51, 115,
			70, 108, 83, 69, 110, 50, 68, 67, 70, 101, 111, 76, 119, 112, 55, 102, 105, 57, 69, 78, 80, 101, 81, 68, 81,
			109, 68, 77, 67, 65, 119, 69, 65, 65, 97, 78, 81, 77, 69, 52, 119, 72, 81, 89, 68, 86, 82, 48, 79, 66, 66,
			89, 69, 70, 78, 52, 48, 103, 113, 121, 117, 98, 73, 109, 43, 82, 117, 98, 85, 104, 121, 67, 111, 55, 105,
			119, 81, 118, 78, 87, 114, 77, 66, 56, 71, 65, 49, 85, 100, 73, 119, 81, 89, 77, 66, 97, 65, 70, 78, 52, 48,
			103, 113, 121, 117, 98, 73, 109, 43, 82, 117, 98, 85, 104, 121, 67, 111, 55, 105, 119, 81, 118, 78, 87, 114,
			77, 65, 119, 71, 65, 49, 85, 100, 69, 119, 81, 70, 77, 65, 77, 66, 65, 102, 56, 119, 68, 81, 89, 74, 75,
			111, 90, 73, 104, 118, 99, 78, 65, 81, 69, 76, 66, 81, 65, 68, 103, 103, 69, 66, 65, 72, 49, 97, 109, 51,
			49, 101, 83, 79, 73, 47, 113, 89, 65, 48, 98, 48, 104, 104, 108, 90, 81, 116, 66, 104, 85, 55, 57, 54, 112,
			75, 97, 57, 116, 122, 104, 68, 53, 84, 79, 107, 107, 97, 105, 52, 55, 110, 77, 98, 87, 50, 80, 83, 105, 98,
			49, 67, 82, 49, 106, 51, 114, 107, 66, 100, 79, 67, 80, 47, 54, 77, 118, 103, 108, 51, 74, 81, 113, 73, 74,
			50, 57, 88, 115, 55, 111, 99, 86, 71, 98, 109, 105, 86, 85, 105, 53, 106, 79, 106, 116, 52, 76, 90, 112,
			100, 47, 90, 97, 106, 76, 67, 75, 87, 110, 52, 121, 70, 57, 110, 106, 111, 66, 107, 52, 122, 110, 81, 118,
			109, 66, 89, 90, 83, 74, 56, 115, 109, 74, 117, 87, 47, 103, 47, 71, 117, 119, 103, 68, 86, 65, 67, 110, 65,
			108, 72, 79, 77, 55, 68, 116, 104, 51, 67, 107, 119, 83, 78, 109, 47, 119, 100, 48, 66, 122, 121, 80, 113,
			118, 101, 72, 101, 117, 113, 104, 78, 70, 121, 80, 106, 71, 102, 56, 53, 73, 89, 78, 108, 116, 65, 105, 98,
			111, 52, 118, 43, 51, 85, 56, 114, 112, 53, 112, 81, 57, 97, 90, 71, 103, 75, 89, 107, 106, 117, 69, 48, 87,
			65, 113, 108, 101, 48, 116, 53, 81, 47, 106, 121, 82, 86, 99, 53, 110, 88, 47, 66, 98, 74, 107, 83, 115, 74,
			76, 118, 65, 79, 122, 49, 84, 104, 116, 48, 83, 110, 117, 52, 51, 103, 77, 50, 109, 43, 83, 113, 55, 114,
			73, 84, 87, 50, 115, 106, 54, 66, 74, 67, 109, 71, 116, 116, 68, 77, 103, 71, 90, 90, 83, 47, 70, 43, 117,
			49, 86, 52, 51, 120, 68, 68, 83, 49, 101, 78, 73, 99, 49, 99, 74, 80, 48, 88, 120, 113, 107, 75, 79, 107,
			117, 114, 119, 113, 118, 113, 90, 118, 107, 86, 118, 52, 43, 69, 76, 54, 99, 61 };

	/**
	 * Does no setup; appContext stays null until authenticate assigns it.
	 */
	public SecurityLibLoader() {
		
	}

}
