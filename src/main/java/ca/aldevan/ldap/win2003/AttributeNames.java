package ca.aldevan.ldap.win2003;

/**
 * List of some of the common attributes that we care about when using the LDAP/AD schema.
 */
public class AttributeNames {
    
    public static final String AUDIO = "audio";
    public static final String BUILDING_NAME = "buildingName";
    public static final String CAR_LICENSE = "carLicense";
    public static final String DEPARTMENT_NUMBER = "departmentNumber";
    public static final String DRINK = "drink";
    public static final String HOST = "host";
    public static final String JPEG_PHOTO = "jpegPhoto";
    public static final String PHOTO = "photo";
    public static final String ROOM_NUMBER = "roomNumber";
    public static final String SECRETARY = "secretary";
}
