/*
 * Serializable record of one file entry: name, parent, path, directory flag, icon, modification
 * time and length, all public; toString shows only the name.
 */
package com.obdaria.common;

import java.io.Serializable;

public class FileObj implements Serializable {
	public String name; 
	public String parent; 
	public boolean isdir; 
	public String path;
	public Object icon;
	public long modified;
	public long length;
	
	public FileObj(String name, String parent, String path, boolean isdir, Object icon, long modified, long length){
		this.name=name;
		this.parent=parent;
		this.path=path;
		this.isdir=isdir;
		this.icon=icon;
		this.modified=modified;
		this.length=length;
	}
	
	public String toString(){
		return this.name;
	}
	
	}
