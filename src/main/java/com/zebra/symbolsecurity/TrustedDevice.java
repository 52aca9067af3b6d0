/*
 * Decides whether the device is trusted. On a supported device it checks a signature over native
 * library bytes, loads that library with System.load and calls
 * Authenticate.symbolSecurityAuthenticate. checkTrustedDevice is the entry point:
 * isDeviceSupported picks the path, and the supported path fills the static primaryBytes and
 * secondaryBytes from streams. Those streams come from static methods resolved by reflection or
 * from files. loadVerifiedLibrary then checks them against the certificate in certificateBytes and
 * loads the library. Strings are decoded at run time by per-character loops over CharCipher or by
 * the decoder classes, with keys from the KeyProvider classes. Nearly all state is static, so
 * values persist across calls and instances, and checkTrustedDevice must run first.
 */
package com.zebra.symbolsecurity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import decoder.CharCipher;
import decoder.KeyProviderBase;
import decoder.KeyProviderMask;
import decoder.KeyProviderOffset;
import decoder.KeyProviderPad;
import decoder.KeyProviderSalt;
import decoder.KeyProviderSeed;
import decoder.KeyProviderShift;
import decoder.KeyProviderTweak;
import decoder.StringCharIterator;
import decoder.StringDecoderBasic;
import decoder.StringDecoderCore;
import decoder.StringDecoderExtra;
import decoder.StringDecoderLite;
import decoder.StringDecoderMain;
import decoder.StringDecoderPlus;
import decoder.XorKeyTable;

public class TrustedDevice
{
	/**
	 * Set by checkTrustedDevice on each call. isSystemApp and isAppSourceSuspicious read it, so
	 * they must not run before that call.
	 */
	public Context context;
	/**
	 * Result of the latest verification in loadVerifiedLibrary; being static, it keeps that value
	 * until the next call overwrites it.
	 */
	public static boolean signatureValid = false;
	/**
	 * Becomes true only when the native library is marked loaded and
	 * Authenticate.symbolSecurityAuthenticate returns non-null. loadVerifiedLibrary returns this
	 * field, so a true from an earlier call survives a later call whose loading fails before
	 * reassigning it.
	 */
	public static boolean symbolSecurityEnabled = false;

	/**
	 * inputStream1 carries the library bytes that get verified, inputStream2 the signature for the
	 * first attempt, and inputStream3 the signature for the second attempt in loadVerifiedLibrary.
	 */
	public static InputStream inputStream1 = null, inputStream2 = null, inputStream3 = null;

	/**
	 * On a supported device the result is that of loadVerifiedLibrary, and any exception while
	 * gathering the bytes gives false. On an unsupported device a reflective call decides: true
	 * when it returns normally, or when it throws an Error whose message contains a decoded text.
	 * Throwables no inner catch handles are rethrown unchanged through sneakyThrow.
	 */
	public boolean checkTrustedDevice(Context context)
	{
		try
		{
			// Returned only on the failure paths; on the supported path the success value comes
			// from loadVerifiedLibrary.
			boolean trusted = false;
			this.context = context;
			// Any failure inside isDeviceSupported yields false and sends control to the
			// reflective call in the else branch.
			if(isDeviceSupported())
			{
				// System apps take the library from files under basePath, while other apps take it
				// from the APK assets and later copy it into a private directory.
				boolean systemApp = isSystemApp();

				try
				{
					if(!systemApp)
					{
						// Each loop of this form walks the code points of its literal and maps
						// each through CharCipher. It shifts each code by a key built from a
						// KeyProvider value and the index, then collects the codes. The array is
						// sized by the literal's char count, and only the first messageLength
						// entries form the String. The short cast keeps the low 16 bits of the
						// XOR.
						short messageKey = (short) (KeyProviderShift.value() ^ 0x46b2);
						int[] messageCodes = new int["".length()];
						StringCharIterator messageChars = new StringCharIterator("");
						int messageLength = 0;
						while(messageChars.hasNext())
						{
							int codePoint = messageChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							// The offset here is messageKey XOR the index, so at index 3 the code
							// is lowered by messageKey ^ 3.
							messageCodes[messageLength] = cipher.fromCode(cipher.toCode(codePoint) - (messageKey ^ messageLength));
							messageLength++;
						}
						Log.i(logTag, new String(messageCodes, 0, messageLength));

						/* assets are opened through a static method resolved by reflection */
						AssetManager assets = this.context.getAssets();
						// The class is resolved by name; its static method takes two parameters
						// whose types the next two loops decode.
						Class<?> loaderClass = Class.forName(StringDecoderExtra.unscramble("", (short) (KeyProviderPad.value() ^ 0x4b7b), (short) (KeyProviderPad.value() ^ 0x2c45)));
						Class<?>[] parameterTypes = new Class<?>[2];

						short firstTypeKey = (short) (KeyProviderShift.value() ^ 0x62fd);
						int[] firstTypeCodes = new int["".length()];
						StringCharIterator firstTypeChars = new StringCharIterator("");
						int firstTypeLength = 0;
						while(firstTypeChars.hasNext())
						{
							int codePoint = firstTypeChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							short[] keys = XorKeyTable.keys;
							// Addition binds tighter than XOR, so the offset is keys[i %
							// keys.length] ^ (firstTypeKey + i). The table index wraps, so with a
							// table of 8 keys index 9 reuses keys[1].
							firstTypeCodes[firstTypeLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[firstTypeLength % keys.length] ^ firstTypeKey + firstTypeLength));
							firstTypeLength++;
						}
						parameterTypes[0] = Class.forName(new String(firstTypeCodes, 0, firstTypeLength));

						short secondTypeKey = (short) (KeyProviderBase.value() ^ 0xffffe4c2);
						int[] secondTypeCodes = new int["".length()];
						StringCharIterator secondTypeChars = new StringCharIterator("");
						int secondTypeLength = 0;
						while(secondTypeChars.hasNext())
						{
							int codePoint = secondTypeChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							// The code is raised by three times secondTypeKey plus the index, for
							// example 3 * k + 2 at index 2.
							secondTypeCodes[secondTypeLength] = cipher.fromCode(secondTypeKey + secondTypeKey + secondTypeKey + secondTypeLength + cipher.toCode(codePoint));
							secondTypeLength++;
						}
						parameterTypes[1] = Class.forName(new String(secondTypeCodes, 0, secondTypeLength));

						short methodNameKey = (short) (KeyProviderTweak.value() ^ 0xfffff240);
						short methodNameStep = (short) (KeyProviderTweak.value() ^ 0xffffc189);
						int[] methodNameCodes = new int["".length()];
						StringCharIterator methodNameChars = new StringCharIterator("");
						int methodNameLength = 0;
						while(methodNameChars.hasNext())
						{
							int codePoint = methodNameChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							short[] keys = XorKeyTable.keys;
							// Parsed as keys[i % keys.length] ^ (i * methodNameStep +
							// methodNameKey), since multiplication and addition both bind tighter
							// than XOR.
							methodNameCodes[methodNameLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[methodNameLength % keys.length] ^ methodNameLength * methodNameStep + methodNameKey));
							methodNameLength++;
						}
						// getDeclaredMethod finds only methods declared by loaderClass itself,
						// non-public ones included, which setAccessible then opens for the call.
						Method method = loaderClass.getDeclaredMethod(new String(methodNameCodes, 0, methodNameLength), parameterTypes);
						Object result;
						try
						{
							method.setAccessible(true);
							// A null receiver works because the method is static; the stream it
							// returns for assetDir supplies secondaryBytes, the signature checked
							// first.
							result = method.invoke(null, assets, assetDir);
						}
						catch (InvocationTargetException invocationException)
						{
							// Unwrapping lets the catch below see the method's own exception
							// instead of the reflection wrapper; an Error cause escapes to the
							// outer Throwable handler.
							throw invocationException.getCause();
						}
						inputStream2 = (InputStream) result;

						AssetManager libraryAssets = this.context.getAssets();
						// A second lookup of the same shape opens the library itself from the
						// assets.
						Class<?> libraryLoaderClass = Class.forName(StringDecoderMain.unscramble("", (short) (KeyProviderTweak.value() ^ 0xffffd3e8)));
						Class<?>[] libraryParameterTypes = new Class<?>[2];

						short libraryTypeKey = (short) (KeyProviderSeed.value() ^ 0x20d1);
						short libraryTypeShift = (short) (KeyProviderSeed.value() ^ 0x4db2);
						int[] libraryTypeCodes = new int["".length()];
						StringCharIterator libraryTypeChars = new StringCharIterator("");
						int libraryTypeLength = 0;
						while(libraryTypeChars.hasNext())
						{
							int codePoint = libraryTypeChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							// The code drops by (libraryTypeKey + i) and then rises by
							// libraryTypeShift, so at index 0 it moves by libraryTypeShift -
							// libraryTypeKey.
							libraryTypeCodes[libraryTypeLength] = cipher.fromCode(cipher.toCode(codePoint) - (libraryTypeKey + libraryTypeLength) + libraryTypeShift);
							libraryTypeLength++;
						}
						libraryParameterTypes[0] = Class.forName(new String(libraryTypeCodes, 0, libraryTypeLength));
						libraryParameterTypes[1] = Class.forName(StringDecoderLite.decode("", (short) (KeyProviderOffset.value() ^ 0x55cd)));

						Method libraryMethod = libraryLoaderClass.getDeclaredMethod(StringDecoderPlus.decode("", (short) (KeyProviderSalt.value() ^ 0xffff8d4c), (short) (KeyProviderSalt.value() ^ 0xffffb3d9)), libraryParameterTypes);
						Object libraryResult;
						try
						{
							libraryMethod.setAccessible(true);
							// The stream for libraryFileName becomes inputStream1, the data the
							// signature covers.
							libraryResult = libraryMethod.invoke(null, libraryAssets, libraryFileName);
						}
						catch (InvocationTargetException invocationException)
						{
							throw invocationException.getCause();
						}
						inputStream1 = (InputStream) libraryResult;
					}
					else
					{
						// String.valueOf turns a null Build.BOARD into the text "null", so
						// contains below cannot fail on null.
						final String boardName = String.valueOf(Build.BOARD);

						// System apps choose the signature asset by device. Boards matching the
						// decoded text use libraryName, devices before Android P use assetName,
						// and all others use assetDir.
						if(boardName.contains(StringDecoderExtra.decode("", (short) (KeyProviderPad.value() ^ 0x534a))))
						{
							AssetManager assets = this.context.getAssets();
							Class<?> loaderClass = Class.forName(StringDecoderCore.unscramble("", (short) (KeyProviderShift.value() ^ 0x7bbd), (short) (KeyProviderShift.value() ^ 0x53fa)));
							Class<?>[] parameterTypes = new Class<?>[2];
							parameterTypes[0] = Class.forName(StringDecoderBasic.decode("", (short) (KeyProviderSalt.value() ^ 0xffffe0c8)));

							short typeKey = (short) (KeyProviderBase.value() ^ 0xffffed04);
							short typeStep = (short) (KeyProviderBase.value() ^ 0xffffb196);
							int[] typeCodes = new int["".length()];
							StringCharIterator typeChars = new StringCharIterator("");
							int typeLength = 0;
							while(typeChars.hasNext())
							{
								int codePoint = typeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								typeCodes[typeLength] = cipher.fromCode((typeLength * typeStep ^ typeKey) + cipher.toCode(codePoint));
								typeLength++;
							}
							parameterTypes[1] = Class.forName(new String(typeCodes, 0, typeLength));

							Method method = loaderClass.getDeclaredMethod(StringDecoderMain.decode("", (short) (KeyProviderOffset.value() ^ 0x7760)), parameterTypes);
							Object result;
							try
							{
								method.setAccessible(true);
								// In this branch the asset named by libraryName supplies the
								// signature stream.
								result = method.invoke(null, assets, libraryName);
							}
							catch (InvocationTargetException invocationException)
							{
								throw invocationException.getCause();
							}
							inputStream2 = (InputStream) result;
						}
						else if(isOldSdk())
						{
							// By the time this branch runs, isOldSdk has already written its own
							// log line.
							short messageKey = (short) (KeyProviderMask.value() ^ 0xffff83f0);
							int[] messageCodes = new int["".length()];
							StringCharIterator messageChars = new StringCharIterator("");
							int messageLength = 0;
							while(messageChars.hasNext())
							{
								int codePoint = messageChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								messageCodes[messageLength] = cipher.fromCode(cipher.toCode(codePoint) - (messageKey + messageKey + messageLength));
								messageLength++;
							}
							Log.i(logTag, new String(messageCodes, 0, messageLength));

							AssetManager assets = this.context.getAssets();

							short classNameKey = (short) (KeyProviderMask.value() ^ 0xffff94e3);
							short classNameShift = (short) (KeyProviderMask.value() ^ 0xffffdc7b);
							int[] classNameCodes = new int["".length()];
							StringCharIterator classNameChars = new StringCharIterator("");
							int classNameLength = 0;
							while(classNameChars.hasNext())
							{
								int codePoint = classNameChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								classNameCodes[classNameLength] = cipher.fromCode(classNameKey + classNameLength + cipher.toCode(codePoint) + classNameShift);
								classNameLength++;
							}
							// The class name here is decoded by adding the key, the index and a
							// shift to each code.
							Class<?> loaderClass = Class.forName(new String(classNameCodes, 0, classNameLength));
							Class<?>[] parameterTypes = new Class<?>[2];
							parameterTypes[0] = Class.forName(StringDecoderCore.unmask("", (short) (KeyProviderOffset.value() ^ 0x3c39), (short) (KeyProviderOffset.value() ^ 0x61d8)));

							short typeKey = (short) (KeyProviderTweak.value() ^ 0xffffd3c7);
							int[] typeCodes = new int["".length()];
							StringCharIterator typeChars = new StringCharIterator("");
							int typeLength = 0;
							while(typeChars.hasNext())
							{
								int codePoint = typeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								typeCodes[typeLength] = cipher.fromCode(cipher.toCode(codePoint) - (typeKey + typeLength));
								typeLength++;
							}
							parameterTypes[1] = Class.forName(new String(typeCodes, 0, typeLength));

							short methodNameKey = (short) (KeyProviderSeed.value() ^ 0x1cbd);
							int[] methodNameCodes = new int["".length()];
							StringCharIterator methodNameChars = new StringCharIterator("");
							int methodNameLength = 0;
							while(methodNameChars.hasNext())
							{
								int codePoint = methodNameChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								methodNameCodes[methodNameLength] = cipher.fromCode((methodNameKey ^ methodNameLength) + cipher.toCode(codePoint));
								methodNameLength++;
							}
							Method method = loaderClass.getDeclaredMethod(new String(methodNameCodes, 0, methodNameLength), parameterTypes);
							Object result;
							try
							{
								method.setAccessible(true);
								// assetName is also the asset loadVerifiedLibrary reads for its
								// second signature attempt.
								result = method.invoke(null, assets, assetName);
							}
							catch (InvocationTargetException invocationException)
							{
								throw invocationException.getCause();
							}
							inputStream2 = (InputStream) result;
						}
						else
						{
							// Android P and later: the signature comes from the assetDir asset, as
							// it does for non-system apps.
							Log.i(logTag, StringDecoderCore.decode("", (short) (KeyProviderMask.value() ^ 0xffffa791), (short) (KeyProviderMask.value() ^ 0xffff9d7d)));

							AssetManager assets = this.context.getAssets();
							Class<?> loaderClass = Class.forName(StringDecoderExtra.decode("", (short) (KeyProviderSalt.value() ^ 0xffffc8be)));
							Class<?>[] parameterTypes = new Class<?>[2];

							short firstTypeKey = (short) (KeyProviderSeed.value() ^ 0x139d);
							short firstTypeStep = (short) (KeyProviderSeed.value() ^ 0x6912);
							int[] firstTypeCodes = new int["".length()];
							StringCharIterator firstTypeChars = new StringCharIterator("");
							int firstTypeLength = 0;
							while(firstTypeChars.hasNext())
							{
								int codePoint = firstTypeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								// Parsed as (i * firstTypeStep) ^ firstTypeKey, so at index 0 the
								// offset is firstTypeKey alone.
								firstTypeCodes[firstTypeLength] = cipher.fromCode(cipher.toCode(codePoint) - (firstTypeLength * firstTypeStep ^ firstTypeKey));
								firstTypeLength++;
							}
							parameterTypes[0] = Class.forName(new String(firstTypeCodes, 0, firstTypeLength));

							short secondTypeKey = (short) (KeyProviderPad.value() ^ 0x4e81);
							int[] secondTypeCodes = new int["".length()];
							StringCharIterator secondTypeChars = new StringCharIterator("");
							int secondTypeLength = 0;
							while(secondTypeChars.hasNext())
							{
								int codePoint = secondTypeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								secondTypeCodes[secondTypeLength] = cipher.fromCode(secondTypeKey + secondTypeKey + secondTypeLength + cipher.toCode(codePoint));
								secondTypeLength++;
							}
							parameterTypes[1] = Class.forName(new String(secondTypeCodes, 0, secondTypeLength));

							Method method = loaderClass.getDeclaredMethod(StringDecoderPlus.unscramble("", (short) (KeyProviderSalt.value() ^ 0xfffff2a7), (short) (KeyProviderSalt.value() ^ 0xffffa15f)), parameterTypes);
							Object result;
							try
							{
								method.setAccessible(true);
								result = method.invoke(null, assets, assetDir);
							}
							catch (InvocationTargetException invocationException)
							{
								throw invocationException.getCause();
							}
							inputStream2 = (InputStream) result;
						}

						// The path joins basePath, a decoded separator and libraryFileName; when
						// that file is absent, a second path ending in libraryFileSuffix is opened
						// instead.
						File libraryFile = new File(basePath + StringDecoderMain.unmask("", (short) (KeyProviderSeed.value() ^ 0x1b)) + libraryFileName);
						if(libraryFile.exists())
						{
							inputStream1 = new FileInputStream(libraryFile);
						}
						else
						{
							// If the fallback file is missing too, FileInputStream throws, and the
							// catch below turns that into a false result.
							inputStream1 = new FileInputStream(new File(basePath + StringDecoderMain.decode("", (short) (KeyProviderBase.value() ^ 0xffff85ef)) + libraryFileSuffix));
						}
					}

					// primaryBytes is the signed data and secondaryBytes the signature.
					// readStreamBytes returns null on failure, which later makes
					// loadVerifiedLibrary end with false.
					primaryBytes = readStreamBytes(inputStream1);
					secondaryBytes = readStreamBytes(inputStream2);

					// Logs whether the app counted as a system app, appended to a decoded prefix.
					Log.e(logTag, StringDecoderExtra.unscramble("", (short) (KeyProviderMask.value() ^ 0xffffc397), (short) (KeyProviderMask.value() ^ 0xffff8aae)) + systemApp);

					// Only non-system apps copy the library into the private directory, because
					// loadVerifiedLibrary loads it from there for them.
					if(!systemApp)
					{
						// getDir creates the directory when it is missing; MODE_PRIVATE limits
						// access to this app.
						File libFile = this.context.getDir(dirName, Context.MODE_PRIVATE);

						libOnDevice = new File(libFile, libraryFileName);

						// deviceDampBytes is assigned only inside this block. When the file
						// already exists, it keeps whatever an earlier call left, and the
						// Arrays.equals check in loadVerifiedLibrary depends on that value.
						if(!libOnDevice.exists())
						{
							/* the library is copied from the assets into the private directory */
							AssetManager assets = this.context.getAssets();

							short classNameKey = (short) (KeyProviderShift.value() ^ 0x42a9);
							int[] classNameCodes = new int["".length()];
							StringCharIterator classNameChars = new StringCharIterator("");
							int classNameLength = 0;
							while(classNameChars.hasNext())
							{
								int codePoint = classNameChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								short[] keys = XorKeyTable.keys;
								// Same arithmetic as the earlier table-based loops: keys[i %
								// keys.length] ^ (classNameKey + i).
								classNameCodes[classNameLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[classNameLength % keys.length] ^ classNameKey + classNameLength));
								classNameLength++;
							}
							Class<?> loaderClass = Class.forName(new String(classNameCodes, 0, classNameLength));
							Class<?>[] parameterTypes = new Class<?>[2];

							short firstTypeKey = (short) (KeyProviderSeed.value() ^ 0x23d7);
							int[] firstTypeCodes = new int["".length()];
							StringCharIterator firstTypeChars = new StringCharIterator("");
							int firstTypeLength = 0;
							while(firstTypeChars.hasNext())
							{
								int codePoint = firstTypeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								firstTypeCodes[firstTypeLength] = cipher.fromCode(firstTypeKey + firstTypeKey + firstTypeKey + firstTypeLength + cipher.toCode(codePoint));
								firstTypeLength++;
							}
							parameterTypes[0] = Class.forName(new String(firstTypeCodes, 0, firstTypeLength));

							short secondTypeKey = (short) (KeyProviderSalt.value() ^ 0xfffffc2e);
							short secondTypeStep = (short) (KeyProviderSalt.value() ^ 0xffffcf67);
							int[] secondTypeCodes = new int["".length()];
							StringCharIterator secondTypeChars = new StringCharIterator("");
							int secondTypeLength = 0;
							while(secondTypeChars.hasNext())
							{
								int codePoint = secondTypeChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								short[] keys = XorKeyTable.keys;
								secondTypeCodes[secondTypeLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[secondTypeLength % keys.length] ^ secondTypeLength * secondTypeStep + secondTypeKey));
								secondTypeLength++;
							}
							parameterTypes[1] = Class.forName(new String(secondTypeCodes, 0, secondTypeLength));

							Method method = loaderClass.getDeclaredMethod(StringDecoderMain.unscramble("", (short) (KeyProviderPad.value() ^ 0x24f)), parameterTypes);
							Object result;
							try
							{
								method.setAccessible(true);
								// The library asset is opened again because the first stream was
								// already consumed by readStreamBytes.
								result = method.invoke(null, assets, libraryFileName);
							}
							catch (InvocationTargetException invocationException)
							{
								throw invocationException.getCause();
							}
							inputStream1 = (InputStream) result;

							// The file was just found missing, so createNewFile makes an empty
							// file that copyStreamToFile then fills.
							libOnDevice.createNewFile();
							// copyStreamToFile closes the asset stream, so inputStream1 is
							// replaced next with a stream over the written file.
							copyStreamToFile(inputStream1, libOnDevice);
							inputStream1 = new FileInputStream(libOnDevice);
							// Reading the copy back yields the bytes on disk. loadVerifiedLibrary
							// compares them with the verified primaryBytes before calling
							// System.load.
							deviceDampBytes = readStreamBytes(inputStream1);
						}
					}

					inputStream2.close();
					inputStream1.close();
				}
				catch (Exception e)
				{
					// Any exception while resolving, opening or reading ends the check with false
					// before any verification.
					e.printStackTrace();
					return trusted;
				}

				// Verification and loading work only from the static byte arrays, after both
				// streams are closed.
				final boolean libraryVerified = loadVerifiedLibrary(context, systemApp);

				// The private copy is removed once loading was tried, so the next call of a
				// non-system app copies it again and sets deviceDampBytes afresh.
				if(libOnDevice != null && libOnDevice.exists())
				{
					libOnDevice.delete();
					Log.e(logTag, StringDecoderPlus.unmask("", (short) (KeyProviderPad.value() ^ 0x2e98), (short) (KeyProviderPad.value() ^ 0x78d1)));
				}

				return libraryVerified;
			}
			else
			{
				// Unsupported devices skip the signature check; a decoded argument goes to a
				// one-parameter static method found by reflection.
				short argumentKey = (short) (KeyProviderPad.value() ^ 0x3b0e);
				short argumentStep = (short) (KeyProviderPad.value() ^ 0xc74);
				int[] argumentCodes = new int["".length()];
				StringCharIterator argumentChars = new StringCharIterator("");
				int argumentLength = 0;
				while(argumentChars.hasNext())
				{
					int codePoint = argumentChars.next();
					CharCipher cipher = CharCipher.of(codePoint);
					short[] keys = XorKeyTable.keys;
					// Parsed as keys[i % keys.length] ^ (2 * argumentKey + i * argumentStep), and
					// the result is added to the code.
					argumentCodes[argumentLength] = cipher.fromCode((keys[argumentLength % keys.length] ^ argumentKey + argumentKey + argumentLength * argumentStep) + cipher.toCode(codePoint));
					argumentLength++;
				}
				String argument = new String(argumentCodes, 0, argumentLength);

				try
				{
					Class<?> loaderClass = Class.forName(StringDecoderBasic.unscramble("", (short) (KeyProviderSalt.value() ^ 0xffffcd73)));
					Class<?>[] parameterTypes = new Class<?>[1];

					short typeKey = (short) (KeyProviderOffset.value() ^ 0x57a0);
					int[] typeCodes = new int["".length()];
					StringCharIterator typeChars = new StringCharIterator("");
					int typeLength = 0;
					while(typeChars.hasNext())
					{
						int codePoint = typeChars.next();
						CharCipher cipher = CharCipher.of(codePoint);
						typeCodes[typeLength] = cipher.fromCode((typeKey ^ typeLength) + cipher.toCode(codePoint));
						typeLength++;
					}
					parameterTypes[0] = Class.forName(new String(typeCodes, 0, typeLength));

					Method method = loaderClass.getDeclaredMethod(StringDecoderCore.decode("", (short) (KeyProviderSalt.value() ^ 0xffffa6b4), (short) (KeyProviderSalt.value() ^ 0xffffee93)), parameterTypes);
					try
					{
						method.setAccessible(true);
						// The return value is ignored; only whether the call completes or throws
						// decides the result.
						method.invoke(null, argument);
					}
					catch (InvocationTargetException invocationException)
					{
						// An unwrapped Error reaches the catch below, while an unwrapped Exception
						// skips it and is rethrown by the outer handler.
						throw invocationException.getCause();
					}

					short successKey = (short) (KeyProviderPad.value() ^ 0x22de);
					int[] successCodes = new int["".length()];
					StringCharIterator successChars = new StringCharIterator("");
					int successLength = 0;
					while(successChars.hasNext())
					{
						int codePoint = successChars.next();
						CharCipher cipher = CharCipher.of(codePoint);
						successCodes[successLength] = cipher.fromCode(cipher.toCode(codePoint) - (successKey + successKey + successKey + successLength));
						successLength++;
					}
					Log.i(logTag, new String(successCodes, 0, successLength));
					// Normal completion of the reflective call counts as trusted.
					return true;
				}
				catch (Error error)
				{
					error.printStackTrace();
					// Only an Error whose message contains the decoded text still counts as
					// trusted; any other Error leaves trusted false.
					if(error.getMessage().contains(StringDecoderCore.unscramble("", (short) (KeyProviderTweak.value() ^ 0xffffcc46), (short) (KeyProviderTweak.value() ^ 0xffffeecd))))
					{
						short failureKey = (short) (KeyProviderShift.value() ^ 0x4a91);
						int[] failureCodes = new int["".length()];
						StringCharIterator failureChars = new StringCharIterator("");
						int failureLength = 0;
						while(failureChars.hasNext())
						{
							int codePoint = failureChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							failureCodes[failureLength] = cipher.fromCode(failureKey + failureKey + failureLength + cipher.toCode(codePoint));
							failureLength++;
						}
						Log.e(logTag, new String(failureCodes, 0, failureLength));
						trusted = true;
					}
					else
					{
						Log.e(logTag, StringDecoderPlus.unscramble("", (short) (KeyProviderPad.value() ^ 0x5bf4), (short) (KeyProviderPad.value() ^ 0x7dbb)));
					}
				}
			}
			// Reached only after an Error was caught on the unsupported path.
			return trusted;
		}
		catch (Throwable undeclared)
		{
			// The throw keyword only satisfies the compiler, since sneakyThrow never returns; the
			// original throwable leaves the method unchanged.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Returns symbolSecurityEnabled once one of the two signature sources matches, or false when
	 * neither matches or setup fails. It reads the static arrays that checkTrustedDevice fills, so
	 * it must run after that method.
	 */
	private boolean loadVerifiedLibrary(Context context, boolean systemApp)
	{
		/*
		 * Verifies the signature of the loaded bytes with the bundled certificate,
		 * then loads the native library and runs the Symbol Security authentication.
		 * */
		try
		{
			// Never changed, so every early exit returns false.
			boolean libraryLoaded = false;

			short fileTypeKey = (short) (KeyProviderBase.value() ^ 0xffffcbdd);
			int[] fileTypeCodes = new int["".length()];
			StringCharIterator fileTypeChars = new StringCharIterator("");
			int fileTypeLength = 0;
			while(fileTypeChars.hasNext())
			{
				int codePoint = fileTypeChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				short[] keys = XorKeyTable.keys;
				fileTypeCodes[fileTypeLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[fileTypeLength % keys.length] ^ fileTypeKey + fileTypeLength));
				fileTypeLength++;
			}
			// The decoded text is the certificate type passed to CertificateFactory.getInstance.
			final String fileType = new String(fileTypeCodes, 0, fileTypeLength);

			try
			{
				byte[] decodedCertificateBytes;

				final CertificateFactory certificateFactory = CertificateFactory.getInstance(fileType);
				// Base64.DEFAULT accepts standard Base64, line breaks included; malformed input
				// throws IllegalArgumentException, which the outer catch turns into false.
				decodedCertificateBytes = Base64.decode(certificateBytes, Base64.DEFAULT);

				final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCertificateBytes));
				// The signature algorithm is read from the certificate, so it follows the
				// certificate rather than being fixed here.
				final Signature verifier = Signature.getInstance(x509Certificate.getSigAlgName());

				// initVerify takes the public key from the certificate; a critical key usage that
				// forbids signatures makes it throw InvalidKeyException.
				verifier.initVerify(x509Certificate);
				verifier.update(primaryBytes);
				// A malformed signature makes verify throw SignatureException, which skips the
				// retry and returns false through the outer catch.
				signatureValid = verifier.verify(secondaryBytes);

				if(!signatureValid)
				{
					/* second attempt with a signature read from another asset */
					AssetManager assets = context.getAssets();
					// The second source is the asset named by assetName, opened the same
					// reflective way as in checkTrustedDevice.
					Class<?> loaderClass = Class.forName(StringDecoderLite.unscramble("", (short) (KeyProviderSeed.value() ^ 0x56f6)));
					Class<?>[] parameterTypes = new Class<?>[2];

					short typeKey = (short) (KeyProviderMask.value() ^ 0xffffe225);
					short typeStep = (short) (KeyProviderMask.value() ^ 0xffff8be7);
					int[] typeCodes = new int["".length()];
					StringCharIterator typeChars = new StringCharIterator("");
					int typeLength = 0;
					while(typeChars.hasNext())
					{
						int codePoint = typeChars.next();
						CharCipher cipher = CharCipher.of(codePoint);
						short[] keys = XorKeyTable.keys;
						typeCodes[typeLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[typeLength % keys.length] ^ typeLength * typeStep + typeKey));
						typeLength++;
					}
					parameterTypes[0] = Class.forName(new String(typeCodes, 0, typeLength));
					parameterTypes[1] = Class.forName(StringDecoderMain.unscramble("", (short) (KeyProviderPad.value() ^ 0x5a75)));

					Method method = loaderClass.getDeclaredMethod(StringDecoderPlus.unmask("", (short) (KeyProviderShift.value() ^ 0x3cbf), (short) (KeyProviderShift.value() ^ 0xe00)), parameterTypes);
					Object result;
					try
					{
						method.setAccessible(true);
						result = method.invoke(null, assets, assetName);
					}
					catch (InvocationTargetException invocationException)
					{
						throw invocationException.getCause();
					}
					inputStream3 = (InputStream) result;
					// damperBytes keeps the second signature in static state after the call.
					damperBytes = readStreamBytes(inputStream3);
					// After verify the Signature is back in its freshly initialized state, so the
					// data must be fed again before the second check.
					verifier.update(primaryBytes);
					signatureValid = verifier.verify(damperBytes);
				}

				// One matching signature source is enough; if both fail, the method stops here
				// without loading anything.
				if(!signatureValid)
				{
					Log.i(logTag, StringDecoderBasic.unmask("", (short) (KeyProviderPad.value() ^ 0x7ff7)));
					return libraryLoaded;
				}

				short validKey = (short) (KeyProviderPad.value() ^ 0x6224);
				int[] validCodes = new int["".length()];
				StringCharIterator validChars = new StringCharIterator("");
				int validLength = 0;
				while(validChars.hasNext())
				{
					int codePoint = validChars.next();
					CharCipher cipher = CharCipher.of(codePoint);
					validCodes[validLength] = cipher.fromCode(cipher.toCode(codePoint) - (validKey + validKey + validLength));
					validLength++;
				}
				Log.d(logTag, new String(validCodes, 0, validLength));

				try
				{
					// System apps load from fixed directories; other apps load the private copy
					// only when its bytes equal the verified ones.
					if(systemApp)
					{
						short systemKey = (short) (KeyProviderTweak.value() ^ 0xffffec79);
						short systemShift = (short) (KeyProviderTweak.value() ^ 0xfffff724);
						int[] systemCodes = new int["".length()];
						StringCharIterator systemChars = new StringCharIterator("");
						int systemLength = 0;
						while(systemChars.hasNext())
						{
							int codePoint = systemChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							systemCodes[systemLength] = cipher.fromCode(systemKey + systemLength + cipher.toCode(codePoint) + systemShift);
							systemLength++;
						}
						Log.d(logTag, new String(systemCodes, 0, systemLength));

						// On Android P or later with an APK under the allowed prefix, the
						// vendorPath branch runs; in every other case basePath is used.
						if(isAppSourceSuspicious())
						{
							// Each pair first checks the libraryFileName path. When it is absent,
							// the libraryFileSuffix path is loaded unchecked, and a missing file
							// there makes System.load throw UnsatisfiedLinkError.
							String baseLibraryPath = basePath + StringDecoderCore.unmask("", (short) (KeyProviderTweak.value() ^ 0xfffffdb1), (short) (KeyProviderTweak.value() ^ 0xffff94a4)) + libraryFileName;
							if(new File(baseLibraryPath).exists())
							{
								short separatorKey = (short) (KeyProviderOffset.value() ^ 0x860);
								int[] separatorCodes = new int["".length()];
								StringCharIterator separatorChars = new StringCharIterator("");
								int separatorLength = 0;
								while(separatorChars.hasNext())
								{
									int codePoint = separatorChars.next();
									CharCipher cipher = CharCipher.of(codePoint);
									separatorCodes[separatorLength] = cipher.fromCode(cipher.toCode(codePoint) - (separatorKey + separatorLength));
									separatorLength++;
								}
								System.load(basePath + new String(separatorCodes, 0, separatorLength) + libraryFileName);
							}
							else
							{
								System.load(basePath + StringDecoderCore.decode("", (short) (KeyProviderOffset.value() ^ 0x4fd6), (short) (KeyProviderOffset.value() ^ 0x4e43)) + libraryFileSuffix);
							}
							// Reached only after System.load returns; a failed load throws first
							// and leaves the flag as it was.
							nativeLibraryLoaded = true;
						}
						else
						{
							short vendorKey = (short) (KeyProviderMask.value() ^ 0xffffddd2);
							short vendorStep = (short) (KeyProviderMask.value() ^ 0xffff8c91);
							int[] vendorCodes = new int["".length()];
							StringCharIterator vendorChars = new StringCharIterator("");
							int vendorLength = 0;
							while(vendorChars.hasNext())
							{
								int codePoint = vendorChars.next();
								CharCipher cipher = CharCipher.of(codePoint);
								vendorCodes[vendorLength] = cipher.fromCode(cipher.toCode(codePoint) - (vendorLength * vendorStep ^ vendorKey));
								vendorLength++;
							}
							String vendorLibraryPath = vendorPath + new String(vendorCodes, 0, vendorLength) + libraryFileName;
							// Same existence-then-fallback choice as the basePath branch, with
							// separators decoded by other keys.
							if(new File(vendorLibraryPath).exists())
							{
								short separatorKey = (short) (KeyProviderShift.value() ^ 0x24eb);
								int[] separatorCodes = new int["".length()];
								StringCharIterator separatorChars = new StringCharIterator("");
								int separatorLength = 0;
								while(separatorChars.hasNext())
								{
									int codePoint = separatorChars.next();
									CharCipher cipher = CharCipher.of(codePoint);
									separatorCodes[separatorLength] = cipher.fromCode(separatorKey + separatorKey + separatorLength + cipher.toCode(codePoint));
									separatorLength++;
								}
								System.load(vendorPath + new String(separatorCodes, 0, separatorLength) + libraryFileName);
							}
							else
							{
								short separatorKey = (short) (KeyProviderTweak.value() ^ 0xffffc207);
								short separatorStep = (short) (KeyProviderTweak.value() ^ 0xffffd650);
								int[] separatorCodes = new int["".length()];
								StringCharIterator separatorChars = new StringCharIterator("");
								int separatorLength = 0;
								while(separatorChars.hasNext())
								{
									int codePoint = separatorChars.next();
									CharCipher cipher = CharCipher.of(codePoint);
									separatorCodes[separatorLength] = cipher.fromCode((separatorLength * separatorStep ^ separatorKey) + cipher.toCode(codePoint));
									separatorLength++;
								}
								System.load(vendorPath + new String(separatorCodes, 0, separatorLength) + libraryFileSuffix);
							}
							nativeLibraryLoaded = true;
						}
					}
					else if(Arrays.equals(primaryBytes, deviceDampBytes))
					{
						// Loading happens only when the copy read back from disk equals
						// primaryBytes byte for byte, so a copy that differs from the verified
						// data is not loaded. Passing 0 to getDir is the value of MODE_PRIVATE.
						String dirPath = context.getDir(dirName, 0).getAbsolutePath();

						short separatorKey = (short) (KeyProviderMask.value() ^ 0xffffdd7e);
						int[] separatorCodes = new int["".length()];
						StringCharIterator separatorChars = new StringCharIterator("");
						int separatorLength = 0;
						while(separatorChars.hasNext())
						{
							int codePoint = separatorChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							short[] keys = XorKeyTable.keys;
							separatorCodes[separatorLength] = cipher.fromCode((keys[separatorLength % keys.length] ^ separatorKey + separatorKey + separatorLength) + cipher.toCode(codePoint));
							separatorLength++;
						}
						String libraryPath = dirPath + new String(separatorCodes, 0, separatorLength) + libraryFileName;

						Log.d(logTag, StringDecoderMain.unmask("", (short) (KeyProviderTweak.value() ^ 0xfffff93b)));
						// The path is the private directory, a decoded separator and
						// libraryFileName, the file checkTrustedDevice wrote.
						System.load(libraryPath);
						nativeLibraryLoaded = true;
					}

					// nativeLibraryLoaded is static, so a load from an earlier call lets this
					// authentication run even when no branch above loaded anything.
					if(nativeLibraryLoaded && Authenticate.symbolSecurityAuthenticate() != null)
					{
						// Static, so later calls see it as well; the method returns this field
						// below.
						symbolSecurityEnabled = true;

						short enabledKey = (short) (KeyProviderMask.value() ^ 0xffffa386);
						int[] enabledCodes = new int["".length()];
						StringCharIterator enabledChars = new StringCharIterator("");
						int enabledLength = 0;
						while(enabledChars.hasNext())
						{
							int codePoint = enabledChars.next();
							CharCipher cipher = CharCipher.of(codePoint);
							enabledCodes[enabledLength] = cipher.fromCode((enabledKey ^ enabledLength) + cipher.toCode(codePoint));
							enabledLength++;
						}
						Log.i(logTag, new String(enabledCodes, 0, enabledLength));
					}
					else
					{
						symbolSecurityEnabled = false;
						Log.i(logTag, StringDecoderExtra.unscramble("", (short) (KeyProviderSeed.value() ^ 0x286a), (short) (KeyProviderSeed.value() ^ 0x5dd2)));
					}
				}
				catch (UnsatisfiedLinkError linkError)
				{
					// A failed System.load is only logged; symbolSecurityEnabled keeps its
					// previous value and is returned below.
					linkError.printStackTrace();
					Log.e(logTag, StringDecoderExtra.decode("", (short) (KeyProviderSeed.value() ^ 0x357f)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Returned both after success and after a loading failure caught above.
				return symbolSecurityEnabled;
			}
			catch (Exception e)
			{
				// Failures of the certificate, Base64, reflection or verification steps end here
				// with false.
				e.printStackTrace();
			}
			return libraryLoaded;
		}
		catch (Throwable undeclared)
		{
			// Errors not caught above, including ones unwrapped from the reflective retry, are
			// rethrown unchanged.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * The private copy of the library for non-system apps; checkTrustedDevice deletes it once
	 * loading has been tried.
	 */
	public static File libOnDevice = null;
	/**
	 * primaryBytes is the signed library data, secondaryBytes and damperBytes the two candidate
	 * signatures, and deviceDampBytes the private copy read back from disk. All of them stay set
	 * between calls.
	 */
	public static byte[] primaryBytes = null, secondaryBytes = null, damperBytes = null, deviceDampBytes = null;
	/**
	 * Base64 text of the X.509 certificate whose public key checks the signatures, decoded anew on
	 * each call of loadVerifiedLibrary.
	 */
	public static final byte[] certificateBytes = new byte[]{};

	/*
	 * Reads a value through a static method resolved by reflection
	 * and compares it with the expected one.
	 * */
	private boolean isDeviceSupported()
	{
		// Any reflection or lookup failure, such as a missing class or method, makes the device
		// count as unsupported.
		try
		{
			short classNameKey = (short) (KeyProviderShift.value() ^ 0x160e);
			int[] classNameCodes = new int["".length()];
			StringCharIterator classNameChars = new StringCharIterator("");
			int classNameLength = 0;
			while(classNameChars.hasNext())
			{
				int codePoint = classNameChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				classNameCodes[classNameLength] = cipher.fromCode(classNameKey + classNameLength + cipher.toCode(codePoint));
				classNameLength++;
			}

			Class c = Class.forName(new String(classNameCodes, 0, classNameLength));
			// The method must take exactly one String and be static, because it is looked up with
			// String.class and invoked with a null receiver.
			Method m = c.getDeclaredMethod(StringDecoderPlus.unmask("", (short) (KeyProviderSalt.value() ^ 0xffffaf1d), (short) (KeyProviderSalt.value() ^ 0xffffeee6)), String.class);
			m.setAccessible(true);

			short propertyKey = (short) (KeyProviderSeed.value() ^ 0x7963);
			int[] propertyCodes = new int["".length()];
			StringCharIterator propertyChars = new StringCharIterator("");
			int propertyLength = 0;
			while(propertyChars.hasNext())
			{
				int codePoint = propertyChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				propertyCodes[propertyLength] = cipher.fromCode(cipher.toCode(codePoint) - (propertyKey + propertyKey + propertyLength));
				propertyLength++;
			}

			// String.valueOf makes a null result compare as the text "null" instead of throwing.
			String value = String.valueOf(m.invoke(null, new String(propertyCodes, 0, propertyLength)));

			short supportedKey = (short) (KeyProviderTweak.value() ^ 0xffff9234);
			short supportedShift = (short) (KeyProviderTweak.value() ^ 0xffffba4b);
			int[] supportedCodes = new int["".length()];
			StringCharIterator supportedChars = new StringCharIterator("");
			int supportedLength = 0;
			while(supportedChars.hasNext())
			{
				int codePoint = supportedChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				supportedCodes[supportedLength] = cipher.fromCode(supportedKey + supportedLength + cipher.toCode(codePoint) + supportedShift);
				supportedLength++;
			}
			String supportedValue = new String(supportedCodes, 0, supportedLength);

			// equals is exact and case-sensitive, so any other value, surrounding spaces included,
			// means unsupported.
			if(value.equals(supportedValue))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Tag for every log call in this class, set by the static initializer before any method can
	 * run.
	 */
	public static String logTag;

	/*
	 * name of the private directory and names of the asset files
	 * */
	public static String dirName, assetName, assetDir;

	/**
	 * Asset name of the signature for system apps whose board matches the decoded text.
	 */
	public static String libraryName;

	/**
	 * Name of the native library, used for the asset, the private copy and the files under
	 * basePath and vendorPath.
	 */
	public static String libraryFileName;
	/**
	 * Fallback name loaded when the libraryFileName file is missing under basePath or vendorPath.
	 */
	public static String libraryFileSuffix;

	/*
	 * directories the native library is loaded from
	 * */
	public static String basePath;
	/**
	 * Directory used for system apps whose APK lies under the allowed prefix on Android P or
	 * later.
	 */
	public static String vendorPath;

	/**
	 * Runs once when the class is initialized, so every name and path is ready before
	 * checkTrustedDevice runs.
	 */
	static
	{
		short logTagKey = (short) (KeyProviderBase.value() ^ 0xffffcb3c);
		int[] logTagCodes = new int["".length()];
		StringCharIterator logTagChars = new StringCharIterator("");
		int logTagLength = 0;
		while(logTagChars.hasNext())
		{
			int codePoint = logTagChars.next();
			CharCipher cipher = CharCipher.of(codePoint);
			logTagCodes[logTagLength] = cipher.fromCode((logTagKey ^ logTagLength) + cipher.toCode(codePoint));
			logTagLength++;
		}
		logTag = new String(logTagCodes, 0, logTagLength);

		dirName = StringDecoderCore.decode("", (short) (KeyProviderSalt.value() ^ 0xfffff218), (short) (KeyProviderSalt.value() ^ 0xffffd0e5));
		assetName = StringDecoderExtra.decode("", (short) (KeyProviderShift.value() ^ 0x9a3));
		assetDir = StringDecoderCore.unscramble("", (short) (KeyProviderPad.value() ^ 0x3661), (short) (KeyProviderPad.value() ^ 0x24c));

		short libraryNameKey = (short) (KeyProviderTweak.value() ^ 0xffffc165);
		int[] libraryNameCodes = new int["".length()];
		StringCharIterator libraryNameChars = new StringCharIterator("");
		int libraryNameLength = 0;
		while(libraryNameChars.hasNext())
		{
			int codePoint = libraryNameChars.next();
			CharCipher cipher = CharCipher.of(codePoint);
			libraryNameCodes[libraryNameLength] = cipher.fromCode(libraryNameKey + libraryNameKey + libraryNameLength + cipher.toCode(codePoint));
			libraryNameLength++;
		}
		libraryName = new String(libraryNameCodes, 0, libraryNameLength);

		short libraryFileKey = (short) (KeyProviderShift.value() ^ 0x3cc4);
		short libraryFileStep = (short) (KeyProviderShift.value() ^ 0x554b);
		int[] libraryFileCodes = new int["".length()];
		StringCharIterator libraryFileChars = new StringCharIterator("");
		int libraryFileLength = 0;
		while(libraryFileChars.hasNext())
		{
			int codePoint = libraryFileChars.next();
			CharCipher cipher = CharCipher.of(codePoint);
			// Parsed as (i * libraryFileStep) ^ libraryFileKey and added to the code; at index 2
			// the offset is (2 * step) ^ key.
			libraryFileCodes[libraryFileLength] = cipher.fromCode((libraryFileLength * libraryFileStep ^ libraryFileKey) + cipher.toCode(codePoint));
			libraryFileLength++;
		}
		libraryFileName = new String(libraryFileCodes, 0, libraryFileLength);

		libraryFileSuffix = StringDecoderMain.decode("", (short) (KeyProviderBase.value() ^ 0xffff9ed0));

		short basePathKey = (short) (KeyProviderPad.value() ^ 0x7b12);
		int[] basePathCodes = new int["".length()];
		StringCharIterator basePathChars = new StringCharIterator("");
		int basePathLength = 0;
		while(basePathChars.hasNext())
		{
			int codePoint = basePathChars.next();
			CharCipher cipher = CharCipher.of(codePoint);
			// Each code is lowered by basePathKey XOR its index.
			basePathCodes[basePathLength] = cipher.fromCode(cipher.toCode(codePoint) - (basePathKey ^ basePathLength));
			basePathLength++;
		}
		basePath = new String(basePathCodes, 0, basePathLength);

		short vendorPathKey = (short) (KeyProviderOffset.value() ^ 0x4ea8);
		short vendorPathShift = (short) (KeyProviderOffset.value() ^ 0x715);
		int[] vendorPathCodes = new int["".length()];
		StringCharIterator vendorPathChars = new StringCharIterator("");
		int vendorPathLength = 0;
		while(vendorPathChars.hasNext())
		{
			int codePoint = vendorPathChars.next();
			CharCipher cipher = CharCipher.of(codePoint);
			// Each code is lowered by vendorPathKey + i and then by vendorPathShift, so at index 1
			// the total drop is key + 1 + shift.
			vendorPathCodes[vendorPathLength] = cipher.fromCode(cipher.toCode(codePoint) - (vendorPathKey + vendorPathLength) - vendorPathShift);
			vendorPathLength++;
		}
		vendorPath = new String(vendorPathCodes, 0, vendorPathLength);
	}

	/**
	 * Set after a successful System.load and never reset, so it stays true for the rest of the
	 * process.
	 */
	public static boolean nativeLibraryLoaded = false;

	/**
	 * Copies in 1024-byte chunks until read reports end of stream and closes both streams on
	 * success. Errors are only printed, which can leave a partly written file.
	 */
	private void copyStreamToFile(InputStream in, File outFile)
	{
		try
		{
			OutputStream out = new FileOutputStream(outFile);

			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream, so a 2500-byte stream is written as 1024, 1024 and
			// 452 bytes.
			while ((length = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, length);
			}

			out.close();
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Android P is API level 28, so this is true for level 27 and lower. It logs on each true
	 * result, including the calls from checkTrustedDevice and isAppSourceSuspicious.
	 */
	private boolean isOldSdk()
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			short messageKey = (short) (KeyProviderShift.value() ^ 0x5610);
			short messageStep = (short) (KeyProviderShift.value() ^ 0x236);
			int[] messageCodes = new int["".length()];
			StringCharIterator messageChars = new StringCharIterator("");
			int messageLength = 0;
			while(messageChars.hasNext())
			{
				int codePoint = messageChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				short[] keys = XorKeyTable.keys;
				// Parsed as keys[i % keys.length] ^ (i * messageStep + messageKey).
				messageCodes[messageLength] = cipher.fromCode(cipher.toCode(codePoint) - (keys[messageLength % keys.length] ^ messageLength * messageStep + messageKey));
				messageLength++;
			}
			Log.e(logTag, new String(messageCodes, 0, messageLength));
			return true;
		}
		return false;
	}

	/*
	 * Before Android P, or when the APK path does not start with the expected prefix, returns true.
	 * */
	private boolean isAppSourceSuspicious()
	{
		// On P and later the APK path decides, and a failure to read the application info counts
		// as not suspicious.
		if(!isOldSdk())
		{
			String packageName = context.getPackageName();

			try
			{
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

				String appSourceDir = null;

				// A null sourceDir counts as suspicious.
				if(appInfo.sourceDir != null) appSourceDir = appInfo.sourceDir;
				else return true;

				String allowedPrefix = StringDecoderCore.unmask("", (short) (KeyProviderTweak.value() ^ 0xffffd34e), (short) (KeyProviderTweak.value() ^ 0xffffa8ef));

				// Only an APK path starting with the decoded prefix gives false; any other path
				// falls through to true.
				if(appSourceDir.startsWith(allowedPrefix))
				{
					Log.e(logTag, StringDecoderBasic.unscramble("", (short) (KeyProviderSeed.value() ^ 0x319b)) + appInfo.sourceDir);
					return false;
				}
			}
			catch (Exception exception)
			{
				// A lookup failure returns false, which selects the vendorPath branch in
				// loadVerifiedLibrary.
				Log.e(logTag, StringDecoderExtra.unmask("", (short) (KeyProviderBase.value() ^ 0xffffa794)));
				return false;
			}
		}

		return true;
	}

	/**
	 * A lookup failure logs a decoded message and leaves the result false.
	 */
	private boolean isSystemApp()
	{
		boolean systemApp = false;

		String packageName = context.getPackageName();
		try
		{
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			{
				// A preinstalled system app that received an update keeps FLAG_SYSTEM but also
				// gets FLAG_UPDATED_SYSTEM_APP, so it counts as a regular app here.
				if((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
				{
					systemApp = true;
				}
			}
		}
		catch (Exception e)
		{
			short messageKey = (short) (KeyProviderPad.value() ^ 0x4da);
			int[] messageCodes = new int["".length()];
			StringCharIterator messageChars = new StringCharIterator("");
			int messageLength = 0;
			while(messageChars.hasNext())
			{
				int codePoint = messageChars.next();
				CharCipher cipher = CharCipher.of(codePoint);
				messageCodes[messageLength] = cipher.fromCode(messageKey + messageKey + messageKey + messageLength + cipher.toCode(codePoint));
				messageLength++;
			}
			Log.e(logTag, new String(messageCodes, 0, messageLength));
		}
		return systemApp;
	}

	/**
	 * Sizes the array by available() and reads once, so it relies on the stream reporting its full
	 * length; if fewer bytes arrive, the tail stays zero. A null stream or an I/O error gives
	 * null. It locks on the instance.
	 */
	private synchronized byte[] readStreamBytes(InputStream in)
	{
		byte[] esaf;

		try
		{
			esaf = new byte[in.available()];
			// The count returned by read is ignored.
			in.read(esaf);
		}
		catch(Exception exception)
		{
			esaf = null;
			Log.e(logTag, StringDecoderCore.decode("", (short) (KeyProviderOffset.value() ^ 0x5783), (short) (KeyProviderOffset.value() ^ 0x68cd)));
		}
		return esaf;
	}

	/* rethrows any throwable without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Type inference makes T an unchecked type at each call site, so a checked throwable can
		// leave without a throws clause; the cast is unchecked and does nothing at run time.
		throw (T) thrown;
	}
}
