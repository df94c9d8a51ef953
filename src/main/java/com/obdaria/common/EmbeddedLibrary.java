/*
 * Works out a platform name from the JVM's architecture and OS properties, then copies the
 * matching rxtxSerial native library from the classpath under native/ into a file of the same name
 * in the working directory. loadEmbeddedLibrary returns true if that file already exists or the
 * copy finishes, and false for an unknown platform, a missing resource or a failed copy.
 */
package com.obdaria.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class EmbeddedLibrary {
	  public String getCurrentPlatformIdentifier(){
		    String name = null;

		    String arch = System.getProperty("os.arch");
		    // Testing "64" first makes "x86_64" give x64 even though it also contains "86"; "i386"
		    // gives x86.
		    if(arch.toLowerCase().contains("64")){
		      name = "x64";
		    }else if(arch.toLowerCase().contains("86")){
		      name = "x86";
		    }

		    if(name == null){
		      return null;
		    }

		    arch = System.getProperty("os.name");
		    if(arch.toLowerCase().contains("windows")){
		      name += "_windows";
		    }else if(arch.toLowerCase().contains("linux")){
		      name += "_linux";
		    }else{
		      // Any other OS, macOS included, yields null even for a known architecture.
		      name = null;
		    }

		    return name;
		  }
		  
		  boolean loadEmbeddedLibrary() {
		    String resourcePrefix = "native/";

		    String platformIdentifier = getCurrentPlatformIdentifier();

		    if(platformIdentifier == null){
		      return false;
		    }

		    resourcePrefix += platformIdentifier;

		    String libraryName;
		    if(platformIdentifier.contains("windows")){
		      libraryName = "rxtxSerial.dll";
		    }else{
		      libraryName = "librxtxSerial.so";
		    }

		    // For example native/x64_linux/librxtxSerial.so.
		    String resourceName = resourcePrefix + '/' + libraryName;

		    System.out.println("Native library - " + libraryName);
		    URL resource = getClass().getClassLoader().getResource(resourceName);
			try {
				File outputFile = new File(libraryName);
				// Only existence is checked, so any file already there is taken as extracted.
				if (outputFile.exists()) {
					return true;
				}
				if(resource != null){
					InputStream in = resource.openStream();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

					byte[] buf = new byte[4096];
					int n = 0;
					while ((n = in.read(buf)) > -1) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					return true;
				}else{
					System.out.println("Native library not found within JAR");
				}
			} catch (IOException e) {
				new File(libraryName).delete(); // a partial library would pass as extracted next time
			}
		    return false;
		  }
}
