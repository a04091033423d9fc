/*
 * Plain mutable data holder for one cashier bill: id, payment pocket, member, shop, creating
 * employee, a fee total starting at 0.00, commodity items, employees and savers. Every field
 * starts with a non-null default except payType.
 */
package com.dortabex.cashier;

import com.dortabex.util.D;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

//用来创建数结构的.
@SuppressWarnings("unused")
public class Bill {
    public int bid = 0;
    public com.dortabex.wgj.model.Bill.MemberPocket payType;
    public BillMember member = new BillMember();
    public Shop shop = new Shop();
    public Employee creator = new Employee();
    public BigDecimal pay_fees = new BigDecimal("0.00");
    public ArrayList<com.dortabex.wgj.model.Bill.Commodity> items = new ArrayList<>();
    public List<Employee> employees = new ArrayList<>();
    public List<Saver> savers = new ArrayList<>();

    /**
     * BillMember and Shop are inner (non-static) classes, so building one needs an enclosing Bill;
     * Employee and Saver are static.
     */
    public class BillMember {
        public int uid = 0;
        public String real_name = "散客";
        public String phone_number = "";
    }

    public final class Shop {
        public Integer sid;
        public String shopname;


    }

    public static final class Employee {
        public Integer uid;
        public String real_name;
    }

    public static class Saver {
        public int saverId;
        public String saver;
        public String saverType;
    }
}
