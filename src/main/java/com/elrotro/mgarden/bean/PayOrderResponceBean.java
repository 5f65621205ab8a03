/*
 * Order reply bean; the result and description fields come from BResponceBean.
 */
package com.elrotro.mgarden.bean;

import java.util.List;

/**
 * A created order: the pay channel's order text, and the goods whose resources change with it.
 */
public class PayOrderResponceBean extends BResponceBean {
    private String orderInfo;
    private List<String> list;

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }
}
