/*
 * Carries a response's code, message and data. Since code is a primitive int, the no-argument and
 * data-only constructors leave it 0.
 */
package framework.vo;

import lombok.Data;

/**
 * 返回结果: code 0 为成功, 其他为失败
 */
@Data
public class ResultInfo<T> {

    private int code;
    private String msg;
    private T data;

    public ResultInfo() {
    }

    public ResultInfo(T data) {
        this.data = data;
    }

    public ResultInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ResultInfo(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
