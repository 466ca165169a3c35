/*
 * Node of a tree of report categories. Each node carries its text, emergency flags and tips, and
 * may hold child nodes, with a leaf flag marking the end of a branch. ListDto wraps the top-level
 * list.
 */
package com.talsanex.unified.model;

import java.util.List;

public class CCSReportCategory {
    String text;
    List<CCSReportCategory> children;
    int categoryId;
    boolean emergency;
    boolean followupEmergency;
    String formTips;
    String followupTips;
    boolean leaf;

    public String getText() { return text; }
    public List<CCSReportCategory> getChildren() { return children; }
    public int getCategoryId() { return categoryId; }
    public boolean isEmergency() { return emergency; }
    public boolean isFollowupEmergency() { return followupEmergency; }
    public String getFormTips() { return formTips; }
    public String getFollowupTips() { return followupTips; }
    public boolean isLeaf() { return leaf; }

    /**
     * Equality compares categoryId, both emergency flags, leaf, text and formTips. Children and
     * followupTips are ignored, so two nodes with different subtrees can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CCSReportCategory)) return false;

        CCSReportCategory that = (CCSReportCategory) o;

        if (categoryId != that.categoryId) return false;
        if (emergency != that.emergency) return false;
        if (followupEmergency != that.followupEmergency) return false;
        if (leaf != that.leaf) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        return formTips != null ? formTips.equals(that.formTips) : that.formTips == null;
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + categoryId;
        result = 31 * result + (emergency ? 1 : 0);
        result = 31 * result + (followupEmergency ? 1 : 0);
        result = 31 * result + (formTips != null ? formTips.hashCode() : 0);
        result = 31 * result + (leaf ? 1 : 0);
        return result;
    }

    public static class ListDto {
        List<CCSReportCategory> children;

        public List<CCSReportCategory> getChildren() { return children; }
    }
}
