/*
 * Plain holder with no logic for one certificate type: a policy OID and its display name, the
 * subject attribute values to request, and two lists of usage names. Every field starts null, and
 * each setter stores what it is given without any check.
 */
package md.cts.cryptography.certificates;

import java.util.List;

/**
 * A certificate type from the OID configuration: its policy OID, the subject fields and the key usages it asks for
 */
public class CsrCustomObject {

    private String oid;
    private String oidName;
    /**
     * The subject attributes, from commonName to telephoneNumber, are independent strings; any of
     * them may stay null.
     */
    private String commonName;
    private String title;
    private String organization;
    private String organizationalUnit;
    private String stateOrProvince;
    private String locality;
    private String postalCode;
    private String country;
    private String streetAddress;
    private String telephoneNumber;
    /**
     * Usage names are plain strings that nothing here checks against a fixed set. The list is
     * stored by reference, so changes the caller makes to it later show through getKeyUsages.
     */
    private List<String> keyUsages;
    /**
     * Same rule as keyUsages: the list is shared with the caller, and null means it was never set.
     */
    private List<String> extendedKeyUsages;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOidName() {
        return oidName;
    }

    public void setOidName(String oidName) {
        this.oidName = oidName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public List<String> getKeyUsages() {
        return keyUsages;
    }

    /**
     * Passing null clears the list; an empty list and null are kept as distinct values.
     */
    public void setKeyUsages(List<String> keyUsages) {
        this.keyUsages = keyUsages;
    }

    public List<String> getExtendedKeyUsages() {
        return extendedKeyUsages;
    }

    public void setExtendedKeyUsages(List<String> extendedKeyUsages) {
        this.extendedKeyUsages = extendedKeyUsages;
    }
}
