/*
 * Keeps saved test attempts as XML files in one fixed directory, named
 * testId_instanceId_timestamp.xml. Static methods list, load and delete these files by matching
 * the name pattern, and read the instance id and date back from the name. An instance holds a
 * test, id, date and persisted flag; save writes it through TestWriter to the path from
 * getFileName, so id, date and test id must stay unchanged between save and delete.
 */
package com.draritix.jlptpractice;

import android.util.Log;

import com.draritix.test.Test;
import com.draritix.test.TestReader;
import com.draritix.test.TestWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestInstance {
	
	public static final String EXTRA_ITEM = "com.draritix.jlptpractice.TestInstance";
	public static final String EXTRA_ID = "com.draritix.jlptpractice.TestInstance.id";
	public static final String EXTRA_LIST = "com.draritix.jlptpractice.TestInstanceList";
	
	private static final String DIR = "/sdcard/.data/jlptpractice/testinstances";
	
	/**
	 * Groups: alphanumeric test id, numeric instance id, and a 14-digit timestamp in
	 * yyyyMMddHHmmss form, as in "abc_42_" followed by 14 digits and ".xml".
	 */
	private static Pattern filePattern = Pattern.compile("^([a-zA-Z0-9]+)_([0-9]+)_([0-9]{14})\\.xml$");
	/**
	 * Only files that are readable, writable and well named are seen by any scan.
	 */
	private static FileFilter fileFilter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return 	pathname.isFile() && 
					pathname.canRead() &&
					pathname.canWrite() &&
					filePattern.matcher(pathname.getName()).matches();
		}
	};
	
	
	private Date date;
	private Test test;
	private int id;
	private boolean persisted;
	
	public TestInstance(){
		date = new Date();
		test = null;
		// Random ids lie in 0 to 7777776.
		id = new Random().nextInt(7777777);
		persisted = false;
	}
	
	public TestInstance(final Test test){
		date = new Date();
		this.test = test;
		id = new Random().nextInt(7777777);
		persisted = false;
	}
	
	public TestInstance(int id, final Test test){
		date = new Date();
		this.test = test;
		this.id = id;
		persisted = false;
	}
	
	public TestInstance(int id, final Test test, Date date){
		this.date = date;
		this.test = test;
		this.id = id;
		persisted = false;
	}
	
	/**
	 * Returns ids in directory listing order, and an empty array when the directory does not
	 * exist.
	 */
	public static Integer[] getInstanceIds(String testId){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3 && m.group(1).equals(testId)){
					// A digit group beyond int range makes parseInt throw NumberFormatException.
					ids.add(Integer.parseInt(m.group(2))); //this is the id
				}
			}
		}
		Integer[] r = new Integer[ids.size()];
		return ids.toArray(r);
	}
	
	public static Integer[] getInstanceIds(){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3){
					ids.add(Integer.parseInt(m.group(2))); //this is the id
				}
			}
		}
		Integer[] r = new Integer[ids.size()];
		return ids.toArray(r);
	}
	
	/**
	 * Without includeTest the instances carry a null test; fullTest false sets the reader to mode
	 * 1. The result is sorted newest first.
	 */
	public static TestInstance[] getInstances(String testId, boolean includeTest, boolean fullTest){
		ArrayList<TestInstance> instances = new ArrayList<TestInstance>();
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3 && m.group(1).equals(testId)){
					Test t = null;
					if(includeTest){
						TestReader r = null;
						try {
							r = new TestReader(new FileInputStream(f));
							if(!fullTest){
								r.setMode(1);
							}
						} catch (FileNotFoundException e) { }
						t = r.parse();
					}
					Date date;
					try {
						date = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(m.group(3));
					} catch (ParseException e) {date = new Date();}
					TestInstance i = new TestInstance(Integer.parseInt(m.group(2)),t,date);
					// Marked persisted because it was read from an existing file.
					i.setPersisted(true);
					instances.add(i);
				}
			}
		}

		Collections.sort(instances, new DateComparator());

		TestInstance[] r = new TestInstance[instances.size()]; 
		return instances.toArray(r);
	}
	
	public static TestInstance[] getInstances(String testId, boolean includeTest){
		// Defaults to reading each test in full.
		return getInstances(testId, includeTest, true);
	}
	
	/**
	 * Matches the instance id under any test id; if several files match, the last one listed wins,
	 * and null is returned when none does.
	 */
	public static TestInstance get(int id){
		TestInstance i = null;
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3 && Integer.parseInt(m.group(2)) == id){
					TestReader r = null;
					try {
						r = new TestReader(new FileInputStream(f));
					} catch (FileNotFoundException e) { }
					final Test t = r.parse();
					Date date;
					try {
						date = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(m.group(3));
					} catch (ParseException e) {date = new Date();}
					i = new TestInstance(id,t,date);
					i.setPersisted(true);
				}
			}
		}
		return i;
	}
	
	public static void delete(String testId){
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3 && m.group(1).equals(testId)){
					// Every saved attempt of this test is removed.
					f.delete();
				}
			}
		}
	}
	
	public static void delete(int id){
		File dir = new File(DIR);
		if(dir.isDirectory()){
			Matcher m;
			for(File f : dir.listFiles(fileFilter)){
				m = filePattern.matcher(f.getName());
				if(m.matches() && m.groupCount() == 3 && Integer.parseInt(m.group(2)) == id){
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Files not matching the name pattern stay in the directory.
	 */
	public static void deleteAll(){
		File dir = new File(DIR);
		if(dir.isDirectory()){
			for(File f : dir.listFiles(fileFilter)){
				f.delete();
			}
		}
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	public void setTest(final Test test){
		this.test = test;
	}
	
	public Test getTest(){
		return test;
	}
	
	public void setDate(final Date date){
		this.date = date;
	}
	
	public Date getDate(){
		return date;
	}
	
	public String getFileName(){
		// Needs a non-null test; changing id or date after saving points to a different file.
		return DIR+File.separator+test.id+"_"+id+"_"+
			   (new SimpleDateFormat("yyyyMMddHHmmss")).format(date)+".xml";
	}
	
	/**
	 * Does nothing when test is null. A failed mkdirs and a failed write both end in the
	 * FileNotFoundException below.
	 */
	public void save() throws FileNotFoundException {
		if (test != null) {
			boolean itsok = true;
			File dir = new File(DIR);
			if (!dir.isDirectory()) {
				itsok = dir.mkdirs();
			}

			if (itsok) {
				TestWriter w = new TestWriter();
				w.setTest(test);
				if (w.saveTest(getFileName())) {
					persisted = true;
					return;
				}
				Log.e("TestInstanceSave",
						"Failed to save test instance of test " + test.id
								+ " with instance id " + id);
			}
			throw new FileNotFoundException(
					"Could not create directory "+DIR);
		}
	}
	
	public void setPersisted(boolean persisted){
		this.persisted = persisted;
	}
	
	public boolean isPersisted(){
		return persisted;
	}
	
	public void delete(){
		// The flag is cleared even when there is no test and no file is removed.
		persisted = false;
		if(test != null){
			final File f = new File(getFileName());
			if(f.isFile()){
				f.delete();
			}
		}
	}
	
	public static class DateComparator implements Comparator<TestInstance> {

		@Override
		public int compare(TestInstance a, TestInstance b) {
			long at = a.getDate().getTime();
			long bt = b.getDate().getTime();
			// Sorts newest first: a at 2000 ms and b at 1000 ms gives -1, so a comes first.
			return at > bt ? -1 : (at < bt ? 1 : 0);
		}

	}
}
