/*
 * Plain data holders for class and video listing replies, with no logic beyond getters and
 * setters. ClassResult adds nothing to NetResult and is the shared parent of the three reply
 * types. ClassTypeResult carries ClassTypeInfo entries, ClassListResult carries ClassInfo entries
 * plus CommonInfo entries and paging, and VideoListResult carries VideoInfo entries with paging.
 * ClassInfo extends CommonInfo, so every class entry also has all the common download and price
 * fields. Nothing is validated: a field never set stays 0, false or null, and getters return the
 * stored lists themselves, so changes made through them alter the holder.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;

public class ClassResult extends NetResult {

    /**
     * Reply listing class types; its list is null until set, so callers must check it before
     * iterating.
     */
    public static class ClassTypeResult extends ClassResult {
        private List<ClassTypeInfo> list;

        public List<ClassTypeInfo> getList() {
            return list;
        }

        public void setList(List<ClassTypeInfo> list) {
            this.list = list;
        }

    }

    /**
     * One class type entry, holding a numeric type code plus three text fields for name,
     * description and cover.
     */
    public static class ClassTypeInfo {
        private int class_type;
        private String class_name;
        private String class_description;
        private String class_cover;

        public int getClass_type() {
            return class_type;
        }

        public void setClass_type(int class_type) {
            this.class_type = class_type;
        }

        public String getClass_name() {
            return class_name;
        }

        public void setClass_name(String class_name) {
            this.class_name = class_name;
        }

        public String getClass_description() {
            return class_description;
        }

        public void setClass_description(String class_description) {
            this.class_description = class_description;
        }

        public String getClass_cover() {
            return class_cover;
        }

        public void setClass_cover(String class_cover) {
            this.class_cover = class_cover;
        }

    }

    /**
     * Reply for a class listing. count and page are stored side by side, and nothing here keeps
     * them consistent with each other or with the list size, so code that pages through results
     * must pick one source.
     */
    public static class ClassListResult extends ClassResult {
        private List<ClassInfo> list;
        private int count;
        /**
         * Entries typed as CommonInfo, so they lack the lock, is_pay and free_ch fields that the
         * ClassInfo entries in list carry.
         */
        private List<CommonInfo> common;
        /**
         * Held as a plain string; any structure inside it is left for the caller to read.
         */
        private String classLockInfo;
        private PageInfo page;

        public List<ClassInfo> getList() {
            return list;
        }

        public void setList(List<ClassInfo> list) {
            this.list = list;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<CommonInfo> getCommon() {
            return common;
        }

        public void setCommon(List<CommonInfo> common) {
            this.common = common;
        }

        /**
         * page stays null when never set, so check it before reading any paging field.
         */
        public PageInfo getPage() {
            return page;
        }

        public void setPage(PageInfo page) {
            this.page = page;
        }

        public void setClassLockInfo(String classLockInfo) {
            this.classLockInfo = classLockInfo;
        }

        public String getClassLockInfo() {
            return classLockInfo;
        }

    }

    /**
     * Reply for a video listing with the same list, count and page shape as ClassListResult, but
     * its entries are VideoInfo, which does not extend CommonInfo.
     */
    public static class VideoListResult extends ClassResult {
        private List<VideoInfo> list;
        private int count;
        private PageInfo page;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<VideoInfo> getList() {
            return list;
        }

        public void setList(List<VideoInfo> list) {
            this.list = list;
        }

        public PageInfo getPage() {
            return page;
        }

        public void setPage(PageInfo page) {
            this.page = page;
        }

    }

    /**
     * Shared fields for a class entry: display text, package names, and a separate update flag,
     * URL and version for a zip file and a dex file. The update flags are ints rather than
     * booleans, so the code reading them decides which values count as set; kernelPrice and
     * lessions read 0 when unset.
     */
    public static class CommonInfo {
        private String description;
        private String title;
        private String game_cover;
        private String apk_name;
        private String pkg_name;
        /**
         * class_id is a String here but an int in VideoInfo, so matching a class entry to a video
         * entry by id needs a conversion, for example "12" against 12.
         */
        private String class_id;
        private int zip_update;
        private int dex_update;
        private String zip_url;
        private String dex_url;
        /**
         * The zip and dex versions are Strings while VideoInfo.version is an int, so comparing
         * them numerically requires parsing first.
         */
        private String zip_version;
        private String dex_version;
        private int kernelPrice;
        private int lessions;

        public String getClass_id() {
            return class_id;
        }

        public void setClass_id(String class_id) {
            this.class_id = class_id;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getGame_cover() {
            return game_cover;
        }

        public void setGame_cover(String game_cover) {
            this.game_cover = game_cover;
        }

        public String getApk_name() {
            return apk_name;
        }

        public void setApk_name(String apk_name) {
            this.apk_name = apk_name;
        }

        public String getPkg_name() {
            return pkg_name;
        }

        public void setPkg_name(String pkg_name) {
            this.pkg_name = pkg_name;
        }

        public String getZip_url() {
            return zip_url;
        }

        public void setZip_url(String zip_url) {
            this.zip_url = zip_url;
        }

        public String getDex_url() {
            return dex_url;
        }

        public void setDex_url(String dex_url) {
            this.dex_url = dex_url;
        }

        public int getZip_update() {
            return zip_update;
        }

        public void setZip_update(int zip_update) {
            this.zip_update = zip_update;
        }

        public int getDex_update() {
            return dex_update;
        }

        public void setDex_update(int dex_update) {
            this.dex_update = dex_update;
        }

        public String getZip_version() {
            return zip_version;
        }

        public void setZip_version(String zip_version) {
            this.zip_version = zip_version;
        }

        public String getDex_version() {
            return dex_version;
        }

        public void setDex_version(String dex_version) {
            this.dex_version = dex_version;
        }

        public int getKernelPrice() {
            return kernelPrice;
        }

        public void setKernelPrice(int kernelPrice) {
            this.kernelPrice = kernelPrice;
        }

        public int getLessions() {
            return lessions;
        }

        public void setLessions(int lessions) {
            this.lessions = lessions;
        }

    }

    /**
     * A class list entry: everything in CommonInfo plus a lock flag and two int fields, is_pay and
     * free_ch.
     */
    public static class ClassInfo extends CommonInfo {

        /**
         * With a boolean field named isLock, the accessors isLock() and setLock() form a JavaBeans
         * property called lock, not isLock; the same holds for VideoInfo.
         */
        private boolean isLock;
        private int is_pay;
        private int free_ch;

        public boolean isLock() {
            return isLock;
        }

        public void setLock(boolean isLock) {
            this.isLock = isLock;
        }

        public int getIs_pay() {
            return is_pay;
        }

        public void setIs_pay(int is_pay) {
            this.is_pay = is_pay;
        }

        public int getFree_ch() {
            return free_ch;
        }

        public void setFree_ch(int free_ch) {
            this.free_ch = free_ch;
        }
    }

    /**
     * A single video entry that stands alone rather than extending CommonInfo; update and is_pay
     * are ints, so any test against zero belongs to the caller.
     */
    public static class VideoInfo {
        private String class_cover;
        private String class_name;
        private String pkg_name;
        private String url;
        private int class_id;
        private int version;
        private int is_pay;
        private int update;
        private boolean isLock;

        public boolean isLock() {
            return isLock;
        }

        public void setLock(boolean isLock) {
            this.isLock = isLock;
        }

        public String getClass_cover() {
            return class_cover;
        }

        public void setClass_cover(String class_cover) {
            this.class_cover = class_cover;
        }

        public String getClass_name() {
            return class_name;
        }

        public void setClass_name(String class_name) {
            this.class_name = class_name;
        }

        public String getPkg_name() {
            return pkg_name;
        }

        public void setPkg_name(String pkg_name) {
            this.pkg_name = pkg_name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getClass_id() {
            return class_id;
        }

        public void setClass_id(int class_id) {
            this.class_id = class_id;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getIs_pay() {
            return is_pay;
        }

        public void setIs_pay(int is_pay) {
            this.is_pay = is_pay;
        }

        public int getUpdate() {
            return update;
        }

        public void setUpdate(int update) {
            this.update = update;
        }
    }

    /**
     * Paging state exactly as set, with nothing derived here from other fields. For example,
     * totalRows 45 with pageSize 10 reports 5 totalPages, and hasNextPage reports true, only if
     * those values were set. A fresh instance reports 0 for every count and false for every flag.
     */
    public static class PageInfo {
        private int currentPage;
        private int pageEndRow;
        private int pageSize;
        private int pageStartRow;
        private int totalRows;
        private boolean hasNextPage;
        private boolean hasPreviousPage;
        private boolean pagination;
        private int totalPages;
        private int visiblePages;
        /**
         * Held as a string with no parsing in this class.
         */
        private String pagedView;

        public int getTotalRows() {
            return totalRows;
        }

        public void setTotalRows(int totalRows) {
            this.totalRows = totalRows;
        }

        public int getPageEndRow() {
            return pageEndRow;
        }

        public void setPageEndRow(int pageEndRow) {
            this.pageEndRow = pageEndRow;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public int getPageStartRow() {
            return pageStartRow;
        }

        public void setPageStartRow(int pageStartRow) {
            this.pageStartRow = pageStartRow;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public void setHasNextPage(boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
        }

        public boolean isHasPreviousPage() {
            return hasPreviousPage;
        }

        public void setHasPreviousPage(boolean hasPreviousPage) {
            this.hasPreviousPage = hasPreviousPage;
        }

        public boolean isPagination() {
            return pagination;
        }

        public void setPagination(boolean pagination) {
            this.pagination = pagination;
        }

        public int getVisiblePages() {
            return visiblePages;
        }

        public void setVisiblePages(int visiblePages) {
            this.visiblePages = visiblePages;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public String getPagedView() {
            return pagedView;
        }

        public void setPagedView(String pagedView) {
            this.pagedView = pagedView;
        }
    }

}
