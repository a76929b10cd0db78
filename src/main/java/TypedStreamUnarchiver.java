/*
 * Reads a typedstream byte array in order through one cursor, _pos, which the read methods move
 * forward. The constructor checks the header and sets the byte order. readObject then reads a
 * type-encoding string and dispatches through readType to the primitive readers or to
 * internalReadObject. New objects, classes and strings from decodeString are numbered in read
 * order into _sharedObjects, while strings from decodeSharedString go into _sharedStrings; later
 * references find either by the BIAS of their label. mimicInitWithCoder turns each supported class
 * into a TreeMap holding "$CLASS" plus class-specific keys.
 */
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Decodes a typedstream archive into Java objects.
 * <p/>
 * Decoded objects are returned as TreeMaps holding the object's class under
 * "$CLASS" and its decoded values under class-specific keys.
 */
public class TypedStreamUnarchiver {

    // supports retrieval of NSDictionary, NSData, NSString, NSNumber
    // and NSAttributedString

	private int _pos,_streamerVersion;
	/**
	 * The whole archive; _pos indexes the next unread byte.
	 */
	private byte[] _data;
    /**
     * When true, multi-byte integers are read little-endian; otherwise ByteBuffer's default
     * big-endian order applies.
     */
    private boolean _swap;
	
	/**
	 * Strings that arrived with NewLabel inside decodeSharedString, kept in order of appearance; a
	 * reference label after BIAS is an index into this list.
	 */
	private ArrayList<String> _sharedStrings;
	
    /**
     * Keyed by the counter value reserved when each entry was first read, so references can look
     * entries up by their biased label.
     */
    private TreeMap<Integer,Object> _sharedObjects;
    private int _sharedObjectCounter;
	
	/**
	 * A later class entry with the same name overwrites the earlier version.
	 */
	private TreeMap<String, Integer> _versionByClassName;

    // DEBUG:
    public static final boolean DEBUG_TYPED_STREAM_UNARCHIVE = false;

    /**
     * Long2Label and Long4Label announce a 2- or 4-byte integer, while NewLabel, NullLabel and
     * EndOfObjectLabel mark a new entry, nil and the end of an object; any other byte is taken as
     * the integer itself.
     */
    static final byte Long2Label = -127;
    static final byte Long4Label = -126;
    static final byte RealLabel = -125;
    static final byte NewLabel = -124;
    static final byte NullLabel = -123;
    static final byte EndOfObjectLabel = -122;
    static final byte SmallestLabel = -110;

	// Negative labels are stored relative to SmallestLabel (-110)
	private static int  BIAS(int x) {
		int retVal;
        // Example: -110 maps to 0 and -109 maps to 1, so the first shared entry resolves to index
        // 0; non-negative values, such as those read after Long2Label or Long4Label, pass through
        // unchanged.
        if (x < 0) {
            retVal = x - SmallestLabel;
        }
        else {
            retVal = x;
        }
		return retVal;
	}
	
	public TypedStreamUnarchiver(byte[] blobData)
	{
		_data = blobData;
		_pos = 0;

		_sharedObjects = new TreeMap<Integer,Object>();
		_sharedObjectCounter = 0;
		_sharedStrings = new ArrayList<String>();
		
		_versionByClassName = new TreeMap<String,Integer>();
		
		// Reading the header here leaves _pos at the first value, so callers can go straight to
		// readObject.
		readHeader();
	}
	
	/**
	 *  Reads the root object of the archive.
	 */
    public TreeMap<String,Object> unarchiveObject() {
		// A NullLabel root gives null.
		return (TreeMap<String,Object>)readObject();
	}
	
    public static void debugPrintTreeMap(TreeMap<String,Object> map) {
        System.out.println("TreeMap:");
        for (String key : map.keySet()) {
            System.out.println("\t[" + key + "]: " + map.get(key));
        }
    }

	private void readHeader() {
		// The version byte must be 4; anything else stops decoding before the byte order is known.
		byte streamerVersion = decodeByte(); 
		if(streamerVersion != 4) 
		{
			throw new RuntimeException("Expected typed stream version 4, got " + streamerVersion );
		}
		_streamerVersion = streamerVersion;

        // The header name is read as a length-prefixed string and selects the byte order:
        // "typedstream" keeps big-endian, while "streamtyped" sets _swap for little-endian.
        String header = decodeBytesAsString();
        boolean isBig = true;
		if ( header.equals("typedstream") ) {
            _swap = !isBig;
		}
		else if ( header.equals("streamtyped") ) {
            _swap = isBig;
		}
        else {
            throw new RuntimeException("Unknown header " + header);
        }
		
		// Consumed so that _pos reaches the root value.
		int systemVersion = decodeInt();
	}
	
	public Object readObject() {
		// Every top-level value is preceded by its type-encoding string, so an object is requested
		// with "@".
		return decodeValueOfObjCType("@");
	}


	private Integer nextSharedObjectLabel() {
        // Post-increment, so the first label handed out is 0, matching BIAS(SmallestLabel).
        return _sharedObjectCounter++;
	}
	
	private Object internalReadObject() {
		byte typeLabel = decodeByte();
        switch (typeLabel) {
		case NewLabel: {
				// The label is reserved before the class is read, so a new object gets a smaller
				// number than its new class; the map entry itself is stored only after the
				// contents are decoded.
				Integer label = nextSharedObjectLabel();
				UnarchivedClass classOfObject = readClass();
                TreeMap<String,Object> retVal = mimicInitWithCoder(classOfObject);
				_sharedObjects.put(label, retVal);
		
				// The flag is set for attributed strings and unknown classes; once it is true,
				// this object and every later new object return without consuming an end marker.
				if(skipEndOfObjectLabel) {
                    return retVal;
                }
				byte endMarker= decodeByte();
				if (endMarker != EndOfObjectLabel) {
					throw new RuntimeException("expected EndOfObjectLabel, got " + endMarker );
				}			
				return retVal;
			}
	//Nil
		case NullLabel:
			return null;
	//T_Pointer
		default: {
            // Any other byte starts a reference: it is widened to an int, including any Long2 or
            // Long4 payload, and biased into a _sharedObjects key.
            int label = finishDecodeIntWithByte(typeLabel);
		
            label = BIAS(label);
            Object retVal = _sharedObjects.get(label);
            if (retVal == null) {
                throw new RuntimeException("No index " + label + " in _sharedObjects");
            }
			
            return retVal;

		}
		}
	}
	
	/**
	 * A decoded class descriptor holding the name, the archived version and a superclass link; the
	 * chain ends at the shared Nil instance.
	 */
	public static class UnarchivedClass {
		
		private String _className;
		private UnarchivedClass _superClass;
		private int _version;
		
		public UnarchivedClass(String forName, int version) {
			_className = forName;
			_version = version;
		}
		public void setSuper(UnarchivedClass superClass) {
			_superClass = superClass;
		}
		
		private static UnarchivedClass _nilClass;
		/**
		 * Created on first use and then reused, so every chain ending in NullLabel shares one
		 * terminator.
		 */
		public static UnarchivedClass getNilClass() {
			if ( _nilClass == null ) {
				_nilClass = new UnarchivedClass("Nil", 0);
			}
			return _nilClass;
		}
		public String toString() {
			return "<<" + _className + ">>";
		}
        public String getClassName() {
            return _className;
        }
	}
	
	private UnarchivedClass readClass() {
		byte typeLabel = decodeByte();
        switch (typeLabel) {
		case NewLabel: {
				// A new class entry is its name as a shared string, then its version, then its
				// superclass, read recursively until NullLabel or a reference.
				String className = decodeSharedString();
				int version = decodeInt();
				_versionByClassName.put(className,version);
                UnarchivedClass retVal = new UnarchivedClass(className, version);
				// Registered before the superclass is read, so the superclass gets the next label.
				_sharedObjects.put(nextSharedObjectLabel(), retVal);
			
			
				UnarchivedClass superClass = readClass();
				retVal.setSuper(superClass);			
                return retVal;
			}
			//Nil
		case NullLabel:
				return UnarchivedClass.getNilClass();
			//T_Pointer
		default: {
            int label = finishDecodeIntWithByte(typeLabel);
            label = BIAS(label);
            UnarchivedClass retVal = (UnarchivedClass)_sharedObjects.get(label);
            if (retVal == null) {
                throw new RuntimeException("No index " + label + " in _sharedObjects");
            }
            return retVal;
        }
        }
	}	
	
    private byte[] readBytes(int length) {
		// Returns null without moving _pos when fewer than length bytes remain; callers decide
		// whether that is an error, as decodeByte does.
		if(_pos + length > _data.length) {
            return null;
        }
		byte[] retVal = Arrays.copyOfRange(_data, _pos, _pos + length);	
		_pos += length;
		return retVal;
	}
	
    private byte peekByte() {
        return _data[_pos];
    }

    private byte[] readData(int length) {
		return readBytes(length);
	}
	
	private byte decodeByte() {
		byte[] nextChar = readBytes(1);
		if(null == nextChar) {
            throw new RuntimeException("Expected byte, got end of stream");
        }
		return nextChar[0];
	}
	
	private float decodeFloat() {
		throw new RuntimeException("Implement decodeFloat()");
	}
	
	private double decodeDouble() {
		throw new RuntimeException("Implement decodeDouble()");
	}

    private String decodeCharsAsString()
    {
        return decodeBytesAsString();
    }

    /**
     * The string is length-prefixed UTF-8. NullLabel gives null, and the length read by
     * finishDecodeIntWithByte must be positive: for example, byte 11 followed by 11 bytes.
     */
    private String decodeBytesAsString() {
        byte typeLabel = decodeByte();
        switch (typeLabel) {
            //Nil
            case NullLabel:
                return null;
            default: {
                int length = finishDecodeIntWithByte(typeLabel);

                if (length > 0) {
                    byte[] bytes = readBytes(length);
                    try {
                        return new String(bytes,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    throw new RuntimeException("invalid string length: " + length);
                }
            }
        }
    }

    private String decodeString() {
        byte typeLabel = decodeByte();
        switch (typeLabel) {
        // Unlike decodeSharedString, this stores the string in _sharedObjects, so it shares label
        // numbering with objects and classes.
        case NewLabel: {
                String sharedString = decodeSharedString();
                _sharedObjects.put(nextSharedObjectLabel().intValue(), sharedString);
                return sharedString;
            }
        //Nil
        case NullLabel:
            return null;
        //T_Pointer
        default: {
                int label = finishDecodeIntWithByte(typeLabel);
                label = BIAS(label);
                String retVal = (String)_sharedObjects.get(label);
                if (retVal == null) {
                    throw new RuntimeException("No index " + label + " in _sharedObjects");
                }
                return retVal;
            }
        }
    }
	
	private String decodeSharedString()
	{
		// NewLabel adds a fresh string to the table, NullLabel gives null, and any other label is
		// an index after BIAS.
		byte typeLabel = decodeByte();
		switch (typeLabel) {
		case NullLabel:
			return null;
		case NewLabel: {
            String aLabel = decodeBytesAsString();
            if (aLabel == null) {
                throw new RuntimeException("label should not be null in decodeSharedString()");
            }
            _sharedStrings.add(aLabel);
            return aLabel;
        }
		//T_Pointer
        default: {
			int stringIndex = finishDecodeIntWithByte(typeLabel);
			stringIndex = BIAS(stringIndex);
			// Indexes beyond the strings read so far are rejected.
			if (stringIndex < _sharedStrings.size() ) {
				return _sharedStrings.get(stringIndex);					
			} else {
				throw new RuntimeException ("No index " + stringIndex + " in _sharedStrings of size " + _sharedStrings.size());
			}
		}
		}	
	}
	
    public short decodeShort() {
		// Only Long2Label reads extra bytes here; Long4Label is not treated specially, and any
		// other byte, such as -5, is the value itself.
		byte shortType= decodeByte();
		short retVal = shortType;
		
		if (shortType != Long2Label) {
			return retVal;
		} else {
			byte[] shortBytes = readBytes(2);
			return shortFromBytes(shortBytes);
		}
	}
	
    public int decodeInt() {
		byte intType = decodeByte();
        return finishDecodeIntWithByte(intType);
	}
    private int finishDecodeIntWithByte(byte typeLabel) {
        // Single-byte values keep their sign, so 5 gives 5 and -100 gives -100; only the two width
        // labels read extra bytes.
        int retVal = (int) typeLabel;

        switch (typeLabel) {
 		case Long2Label: {
                byte[] shortBytes = readBytes(2);
                return shortFromBytes(shortBytes);
			}
		case Long4Label: {
                byte[] intBytes = readBytes(4);
                return intFromBytes(intBytes);
			}
		}
		return retVal;
    }
	
    public int decodeUnsigned() {
        // Unsigned values are read with the same encoding as signed ints
        return decodeInt();
    }
	
	private short shortFromBytes(byte[] shortBytes) {
		if (shortBytes.length != 2) {
			throw new RuntimeException("Short needs two bytes");
		}
		// ByteBuffer.wrap starts big-endian, and _swap switches to little-endian, so bytes 01 02
		// give 258 normally and 513 when swapped.
		ByteBuffer bb = ByteBuffer.wrap(shortBytes);
		if (_swap) {
			bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		}
		return bb.getShort();
	}

	private int intFromBytes(byte[] intBytes) {
		if (intBytes.length != 4) {
			throw new RuntimeException("Int needs four bytes");
		}
		ByteBuffer bb = ByteBuffer.wrap(intBytes);
		if (_swap) {
			bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		}
		return bb.getInt();
	}

    private Object readType(String type) {
		// A one-character encoding selects one reader, and 'q' is read with the same int reader as
		// 'i'.
		if (type.length() == 1) {
			char ch = type.charAt(0);
			switch (ch) {
				case '*':
					return decodeString();
				case '@':
					return internalReadObject();
				case 'i':
				case 'I':
                case 'l':
                case 'L':
                case 'q':
					return decodeInt();
				case 's':
				case 'S':
					return decodeShort();
				case 'c':
				case 'C':
					return decodeByte();
				case 'f':
					return decodeFloat();
				case 'd':
					return decodeDouble();
				default: {
					throw new RuntimeException("unsupported archiving type " + ch);
				}
			}
		} else if (type.equals("iI")) {
			decodeInt();					
			decodeInt();
			return null;
		} else {
			throw new RuntimeException("unsupported archiving type " + type);
		}
	}
	
	private String atEncode(String kind) {
		// Only the one known encoding name maps to "Q"; any other name throws.
		if ( kind.equals("NSStringEncoding") ) {
			return "Q";
		} else {
			throw new RuntimeException("Don't know how to @encode " + kind);
		}
	}
	
	public Object decodeValueOfObjCType(String type) {
		// The archive's type string must equal the requested one; an empty string means no value
		// follows, and null is returned.
		String string = decodeSharedString();
        if (string.length() == 0) {
            return null;
        }
		if ( string.equals(type)) {
			return readType(type);
		}
		else {
			throw new RuntimeException("wrong type in archive '" + string + "', expected '" + type + "'");
		}
	}
	
	private byte[] decodeBytesWithReturnedLength( ) {
		String string = decodeSharedString();
		// Raw byte arrays are introduced with the "+" type string, then an int length, then that
		// many bytes.
		if ( string.equals("+") ) {
			int length = decodeInt();
			return readData(length);
		} else {
			throw new RuntimeException("decodeBytesWithReturnedLength expected +, got " + string);
		}
	}
	
    private Object decodeObject() {
		return internalReadObject();
	}
	
	// Once set, objects are returned without reading their end-of-object label
	private boolean skipEndOfObjectLabel = false;

	/**
	 *   Reproduces the initWithCoder: decoding of the supported Foundation
	 *   classes, storing the decoded values in a TreeMap.
	 */	 
    private TreeMap<String,Object> mimicInitWithCoder(UnarchivedClass withClass) {
		// Every result starts with the class under "$CLASS"; the handlers then add their own keys.
		TreeMap<String,Object> retVal = new TreeMap<String,Object>();
		retVal.put("$CLASS", withClass);

        String withClassName = withClass.getClassName();
        String valueKey = "String";
		if ( withClassName.equals("NSAttributedString") || withClassName.equals("NSMutableAttributedString") ){
			String attrKey = "Attributes";
			// The string part is read as a full object, possibly an NSString map with its text
			// under "String", and is stored unchanged under "String".
			Object stringValue = readObject();
			if (stringValue instanceof TreeMap) {
                // The string may itself arrive as an unarchived NSString
				TreeMap<String,Object> unarchivedString = (TreeMap<String,Object>)stringValue;
				String str = (String)unarchivedString.get(valueKey);
				str.length();
			} else {
				String str = (String)stringValue;
				str.length();
			}
			retVal.put(valueKey, stringValue);
			skipEndOfObjectLabel = true;
		} else if (withClassName.equals("NSMutableString")
                || withClassName.equals("NSString")) {
			// NSString bodies are "+"-typed byte arrays decoded as UTF-8.
			byte[] bytes = decodeBytesWithReturnedLength();
            try {
				String theString = new String(bytes,"UTF-8");
				retVal.put(valueKey, theString);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
		} else if (withClassName.equals("NSDictionary")
                || withClassName.equals("NSMutableDictionary")) {
			retVal = initWithCoderNSDictionary(retVal);
		} else if (withClassName.equals("NSNumber")) {
			retVal = initWithCoderNSNumber(retVal);
		} else if (withClassName.equals("NSData")
                || withClassName.equals("NSMutableData")) {
			retVal = initWithCoderNSData(retVal);
		} else {
            skipEndOfObjectLabel = true;
            // initWithCoderNSDictionary catches this to stop reading entries.
            throw new MissingInitWithCoderException(withClassName);
        }
		return retVal;
	}
	
	private TreeMap<String,Object> initWithCoderNSURL(TreeMap<String,Object> retVal) {
		Object o = decodeObject();
		retVal.put("URL", o);
		return retVal;
	}
	
	private TreeMap<String,Object> initWithCoderNSData(TreeMap<String,Object> retVal) {
		// Reads the byte count and the element encoding, then skips that many bytes, so the map
		// carries only "$CLASS".
		int length = (Integer)decodeValueOfObjCType("i");
		String kind = decodeSharedString(); // element type encoding
        readBytes(length);
        return retVal;
	}
	
	private TreeMap<String,Object> initWithCoderNSDictionary(TreeMap<String,Object> retVal) {
		// Entry count; entries are read until the end-of-object label instead
		((Integer)decodeValueOfObjCType("i")).intValue();
		HashMap<Object,Object> values = new HashMap<Object,Object>();
		retVal.put("NSDictionary values",values);
		
		for(int i=0; ;i++) {
            // Peeking leaves the end marker in place for internalReadObject to consume and check.
            byte kindOrEndOfObject = peekByte();
            if (kindOrEndOfObject == EndOfObjectLabel) {
                break;
            }
			// Each key and each value is a full typed object, so a key may decode to a map, a
			// string or a shared reference.
			Object key = decodeValueOfObjCType("@");
			try {
				Object val = decodeValueOfObjCType("@");
				values.put(key, val);
			} catch(MissingInitWithCoderException miwce) {
				System.out.println("****Don't know how to parse " + miwce.getMessage());
				break;
			}
		}
		return retVal;
	}
	
	private TreeMap<String,Object> initWithCoderNSNumber(TreeMap<String,Object> retVal) {
		// Only the "*" form is handled: a string naming the value's encoding, one skipped byte,
		// then the value read with that encoding, for example "i" followed by an int.
		String selfType = decodeSharedString();
        if (selfType.length() == 0) {
            // Returning null makes internalReadObject store null in _sharedObjects for this label.
            return null;
        }
		if (selfType.equals("*")) {
			String kindOfNSNumber = (String)readType(selfType);
			decodeByte();
			Object value = readType(kindOfNSNumber);
		
			retVal.put("NSNumber value", value);
		}
		return retVal;
	}

    /**
     * Carries the unsupported class name as its message.
     */
    private static class MissingInitWithCoderException extends RuntimeException {
        public MissingInitWithCoderException(String forClass) {
            super(forClass);
        }
    }
}
