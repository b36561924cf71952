/*
 * Loads every device contact in the background, with its phone numbers, and returns the list
 * sorted by the name's spelling. For each contacts row, doInBackground fills a ContactBean and
 * builds four spellings through convertToSpell. When the row reports a phone number, it runs a
 * second query for that contact's phones. convertToSpell turns Chinese characters into toneless
 * lowercase pinyin using the shared format, and converEnToNumber with getOneNumFromAlpha maps
 * letters to phone keypad digits.
 */
package com.evnovio.fdoctor.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.evnovio.fdoctor.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class ContactTask extends AsyncTask<Object, Object, ArrayList<ContactBean>>
{
	/**
	 * doInBackground reads these columns by index 0 to 4, so any reordering must be matched there.
	 */
	private String[] contact_projection={
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.PHOTO_ID,
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.HAS_PHONE_NUMBER,
	};
	/**
	 * Read by index as well: 0 is the type, 1 the number and 2 the custom label.
	 */
	private String[] phone_projection={
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.LABEL,
	};
	private HanyuPinyinOutputFormat format;
	
	public ContactTask() {
		// Built once and reused for every character, set to lowercase with no tone numbers so no
		// digits enter the spelling.
		format=new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}
	
	@Override
	protected ArrayList<ContactBean> doInBackground(Object... params) {
		ArrayList<ContactBean> contacts=new ArrayList<ContactBean>();
		// No selection or sort order is given, so all contacts come back unordered and SortByAbc
		// orders them afterwards.
		Cursor cursor=MainApplication.getInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, contact_projection, null, null, null);
		while(cursor.moveToNext()){
			ContactBean bean=new ContactBean();
			bean.contactId=cursor.getInt(cursor.getColumnIndex(contact_projection[0]));
			bean.photo_id=cursor.getInt(cursor.getColumnIndex(contact_projection[1]));
			bean.lookup_key=cursor.getString(cursor.getColumnIndex(contact_projection[2]));
			bean.displayName=cursor.getString(cursor.getColumnIndex(contact_projection[3]));
			// spell holds the full pinyin, its keypad digits, the initials and the initials'
			// digits, in that order.
			String[] spell=convertToSpell(bean.displayName);
			bean.pinyin=spell[0];
			bean.pinyinNumber=spell[1];
			bean.jianpin=spell[2];
			bean.jianpinNumber=spell[3];
			// Only rows flagged 1 get the second query; other contacts keep an empty phone list.
			if(cursor.getInt(cursor.getColumnIndex(contact_projection[4]))==1){
				Cursor pcur=MainApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone_projection, "contact_id = ?", new String[]{String.valueOf(bean.contactId)}, null);
				while(pcur.moveToNext()){
					int type=pcur.getInt(pcur.getColumnIndex(phone_projection[0]));
					// Type 0 is the custom type, whose text is in the LABEL column; other types
					// get their built-in label from the app resources.
					String label=(type==0?pcur.getString(pcur.getColumnIndex(phone_projection[2])):ContactsContract.CommonDataKinds.Phone.getTypeLabel(MainApplication.getInstance().getResources(), type, null).toString());
					bean.phone.add(new String[]{label,pcur.getString(pcur.getColumnIndex(phone_projection[1]))});
				}
				pcur.close();
			}
			contacts.add(bean);
		}
		cursor.close();
		// Sorting by pinyin rather than displayName puts Chinese and Latin names into one order;
		// the comparison is case-sensitive, so uppercase letters sort before lowercase.
		Collections.sort(contacts, new SortByAbc());
		return contacts;
	}
	
	private class SortByAbc implements Comparator<ContactBean>
	{
		@Override
		public int compare(ContactBean lhs, ContactBean rhs) {
			// pinyin is never null, because convertToSpell always returns four initialized
			// strings.
			return lhs.pinyin.compareTo(rhs.pinyin);
		}
	}
	
	/**
	 * 汉字转化为拼音，获取拼音名及拼音首字母
	 * @param source
	 * @return
	 */
	private String[] convertToSpell(String source){
		if(TextUtils.isEmpty(source)){
			source="\uFFFF";
		}
		char[] c = source.toCharArray();
		String[] pingyin={"","","",""};
		// Example "Li 3": L gives "L" and "5", i gives "i" and "4", and the space and 3 are copied
		// to the letter strings only, so the result is {"Li 3","54","Li 3","54"}.
		for (int i = 0; i < c.length; i++) {
			String matching=String.valueOf(c[i]);
			if(matching.matches("[\\u4e00-\\u9fa5]")){
				try
				{
					String py=PinyinHelper.toHanyuPinyinStringArray(c[i], format)[0];//取多音字的第一个音
					String py_number=converEnToNumber(py);
					pingyin[0]+=py;
					pingyin[1]+=py_number;
					pingyin[2]+=py.substring(0,1);
					pingyin[3]+=py_number.substring(0,1);
				}
				catch (Exception e){
					// Reached when the library gives no reading, since indexing its null result
					// throws; the raw character goes into the two letter strings and nothing into
					// the digit strings.
					pingyin[0]+=matching;
					pingyin[2]+=matching;
				}
			}else if(matching.matches("[a-zA-Z]")){
				String py=converEnToNumber(matching);
				pingyin[0]+=matching;
				pingyin[1]+=py;
				pingyin[2]+=matching.substring(0, 1);
				pingyin[3]+=py.substring(0, 1);
			}else{
				// Digits, spaces and symbols skip the digit strings, so those can be shorter than
				// the letter strings.
				pingyin[0]+=matching;
				pingyin[2]+=matching.substring(0, 1);
			}
		}
		return pingyin;
	}

	/**
	 *         ABC(2)  DEF(3)  GHI(4)   JKL (5)  MNO(6)  PQRS(7) TUV(8) WXYZ(9)
	 *
	 *        abc(2)  def(3)  ghi(4)   jkl(5)  mno(6)  pqrs(7) tuv(8) wxyz(9)
	 *
	 * @param str
	 */
	private String converEnToNumber(String str){
		// Each character is mapped on its own; for example, "zhang" gives z9 h4 a2 n6 g4, or
		// "94264".
		char[] strs = str.toCharArray();
		
		StringBuffer sbf = new StringBuffer();
		for (char ch : strs) {
			
			char numFromAlpha = getOneNumFromAlpha(ch);
			sbf.append(numFromAlpha);
			
		}
		
		return sbf.toString();

	}


	private char getOneNumFromAlpha(char firstAlpha) {
		// Any character outside a-z and A-Z leaves result as char 0, which the caller appends
		// unchanged.
		char result = 0;
		
		switch(firstAlpha){
		// 2
		case 'A':
		case 'B':
		case 'C':
		case 'a':
		case 'b':
		case 'c':
			// (char)50 is '2'; the cases below rise through (char)57, '9', following the keypad
			// letter groups.
			result=(char)50;
			break;
		
		// 3
		case 'D':
		case 'E':
		case 'F':
		case 'd':
		case 'e':
		case 'f':
			result=(char)51;
			break;
			
		// 4
		case 'G':
		case 'H':
		case 'I':
		case 'g':
		case 'h':
		case 'i':
			result=(char)52;
			break;
			
		// 5
		case 'J':
		case 'K':
		case 'L':
		case 'j':
		case 'k':
		case 'l':
			result=(char)53;
			break;
			
		// 6
		case 'M':
		case 'N':
		case 'O':
		case 'm':
		case 'n':
		case 'o':

			result=(char)54;
			break;
			
		// 7
		case 'P':
		case 'Q':
		case 'R':
		case 'S':
		case 'p':
		case 'q':
		case 'r':
		case 's':
			
			result=(char)55;
			break;
			
		// 8
		case 'T':
		case 'U':
		case 'V':
		case 't':
		case 'u':
		case 'v':

			result=(char)56;
			break;
			
		// 9
		case 'W':
		case 'X':
		case 'Y':
		case 'Z':
		case 'w':
		case 'x':
		case 'y':
		case 'z':

			result=(char)57;
			break;
		}
		return result;
	}
}
