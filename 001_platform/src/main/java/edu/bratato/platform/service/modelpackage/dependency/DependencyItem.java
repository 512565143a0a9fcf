/*
 * Value type naming one dependency by type and key. equals and hashCode treat null fields as
 * ordinary values, so a HashSet collapses items whose fields match.
 */
package edu.bratato.platform.service.modelpackage.dependency;

public class DependencyItem {
    String key;
    String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Equal items always hash alike, because each null/non-null combination has its own branch.
     * When both fields are set, the two string hashes are summed: type "User" with key "u1" gives
     * "User".hashCode() + "u1".hashCode(). Swapping the two strings gives the same sum, but equals
     * still tells those items apart.
     */
    @Override
    public int hashCode() {
        if (getType() == null && getKey() == null) {
            return 17;
        } else if (getType() == null) {
            return 23 + getKey().hashCode();
        } else if (getKey() == null) {
            return 31 + getType().hashCode();
        }
        return getType().hashCode() + getKey().hashCode();
    }

    /**
     * Compares type and key pairwise, with null equal only to null; anything that is not a
     * DependencyItem, including null, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DependencyItem) {
            Boolean res = true;
            if (getType() == null && getKey() == null) {
                if (((DependencyItem) obj).getType() == null && ((DependencyItem) obj).getKey() == null) {
                    return true;
                }
                return false;
            } else if (getType() == null && getKey() != null) {
                if (((DependencyItem) obj).getType() == null && getKey().equals(((DependencyItem) obj).getKey())) {
                    return true;
                }
                return false;
            } else if (getType() != null && getKey() == null) {
                if (getType().equals(((DependencyItem) obj).getType()) && ((DependencyItem) obj).getKey() == null) {
                    return true;
                }
                return false;
            } else {
                return getType().equals(((DependencyItem) obj).getType()) && getKey().equals(((DependencyItem) obj).getKey());
            }
        } else {
            return false;
        }
    }
}
