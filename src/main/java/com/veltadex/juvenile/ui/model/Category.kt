/*
 * Holds a category id, name and login flag, with equals, hashCode and toString each covering all
 * three fields. The setters are private.
 */
package com.veltadex.juvenile.ui.model

class Category{

    var id: Int = 0                     // 分类的 id
        private set
    var name: String? = null            // 分类的名称
        private set
    private var loginRequired: Boolean = false  // 是否需要登录后才能看

    companion object {}

    override fun equals(other: Any?): Boolean {
        if(this === other) return true

        if(other is Category) {
            if(id == other.id && name == other.name && loginRequired == other.loginRequired) return true
        }

        return false
    }
    override fun hashCode(): Int{
        // For example, id 2 with a null name and loginRequired true gives (2*31+0)*31+1 = 1923.
        return (id * 31 + (name?.hashCode()?: 0)) * 31 + (if(loginRequired) 1 else 0)
    }

    override fun toString(): String {
        return "Category(id=$id, name=$name, loginRequired=$loginRequired)"
    }


}
