/*
 * Carries a numeric code, a message and an optional payload for business failures, and getResult
 * packs these into a ResultInfo. The code stays 1 unless a constructor taking an int sets it. The
 * data stays null unless a data-taking constructor or setData sets it.
 */
package framework.exceptions;

import framework.vo.ResultInfo;

public class BusinessException extends RuntimeException {
  private int code = 1;
  private Object data;
  
  public int getCode() {
      return this.code;
  }

  public ResultInfo<Object> getResult() {
    ResultInfo<Object> info = new ResultInfo<Object>();
    info.setCode(this.getCode());
    info.setMsg(this.getMessage());
    info.setData(this.getData());
    return info;
  }

  public BusinessException() { }

  public BusinessException(String message) {
    super(message);
  }

  public BusinessException(int code, String message) {
    super(message);
    this.code = code;
  }

  public BusinessException(Object data, String message) {
    super(message);
    this.setData(data);
  }

  public BusinessException(String message, Throwable cause) {
    super(message, cause);
  }

  public BusinessException(Object data, String message, Throwable cause) {
    super(message, cause);
    this.setData(data);
  }

  public BusinessException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public BusinessException(int code, Throwable cause) {
    // The cause must be non-null, because its message is read before super runs. Its message
    // becomes this exception's message, whereas the one-argument cause constructor takes the
    // cause's toString text instead.
    super(cause.getMessage(), cause);
    this.code = code;
  }

  public BusinessException(Throwable cause) {
    super(cause);
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
