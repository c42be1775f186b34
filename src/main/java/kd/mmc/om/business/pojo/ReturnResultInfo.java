/*
 * Carries the outcome of a save-style operation: a success flag, the ids that succeeded, the ids
 * that failed, a message and a detail message. The list getters return a new ArrayList copied
 * element by element, or null when the list was never set. Changing a returned list therefore
 * leaves the stored list unchanged. The setters, by contrast, keep the caller's list reference as
 * passed.
 */
package kd.mmc.om.business.pojo;

import java.util.ArrayList;
import java.util.List;

public class ReturnResultInfo {
    /**
     * Starts as false and changes only through setSuccess.
     */
    private boolean success = false;
    //保存成功的ID列表
    private List<Object> successList =null;
    //保存失败的ID列表
    private List<Object> failList =null;
    //错误信息
    private String message = "";
    //错误详情
    private String detailMessage = "";
    /**
     * Returns null rather than an empty list when nothing was set, so callers must check for null.
     */
    public List<Object> getSuccessList() {
        List<Object> result = null;
        if (successList!=null) {
            result = new ArrayList<>(successList.size());
            for (Object successId : successList) {
                result.add(successId);
            }
        }
        return result;
    }
    /**
     * Stores the reference itself, so later changes the caller makes to the list show up in later
     * calls to getSuccessList.
     */
    public void setSuccessList(List<Object> successList) {
        this.successList = successList;
    }

    public List<Object> getFailList() {
        List<Object> result = null;
        if (failList!=null) {
            result = new ArrayList<>(failList.size());
            for (Object failId : failList) {
                result.add(failId);
            }
        }
        return result;
    }
    /**
     * Stores the reference itself, with the same sharing as setSuccessList.
     */
    public void setFailList(List<Object> failList) {
        this.failList = failList;
    }

    public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getDetailMessage() {
        return detailMessage;
    }
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    /**
     * Joins all the fields with no separators. Success false, successList [1, 2], failList unset
     * and empty messages produce "false[1, 2]null".
     */
    @Override
    public String toString() {
        StringBuilder str  = new StringBuilder();
        str.append(success);
        str.append(successList);
        str.append(failList);
        str.append(message);
        str.append(detailMessage);
        return str.toString();
    }
}
