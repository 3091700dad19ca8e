package app.scan

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.data.AppDatabase
import app.data.DeviceInfo
import app.nativeload.AppLog
import app.notification.ScanResultHandler
import app.strings.LabelDecoder
import app.strings.StringDecoder
import app.strings.StringsV1
import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity

class AppListFragment : Fragment() {

    /// \~korean  화면에 표시할 앱 정보 목록
    /// \~english  List of app entries shown on the screen
    private  var apps: ArrayList<MutableMap<String, String?>>? = null

    /// \~korean  삭제를 요청할 앱 목록
    /// \~english  Apps selected for uninstall
    private  var uninstallTargets: ArrayList<MutableMap<String, String?>>? = null


    /// \~korean  등록된 패키지 중 더 이상 설치되어 있지 않은 항목 수
    /// \~english  Number of registered packages that are no longer installed
    fun countUninstalled(list: ArrayList<MutableMap<String, String?>>?): Int {
        var number: Int = 0
        if (list == null) return number

        number = list.size
        if(list.size < 1) return 0

        val packageManager = activity.applicationContext.packageManager
        list.forEach {
            var packageName = it[StringDecoder.decode("")] ?: ""
            try {
                var info = packageManager.getPackageInfo(packageName, 0)

                // \~korean  패키지가 설치되어 있으면 카운트에서 뺀다
                // \~english  If the package is installed, subtract it from the count
                if (info != null) number--

            } catch (e: Exception) {

                // \~korean  설치되어 있지 않은 경우는 DB에서 제거한다. (정보 불일치 제거)
                // \~english  If it is not installed, remove it from the DB (deletes mismatched information)
                AppDatabase.getOrCreate(activity.applicationContext).deleteEntry(it[StringsV1.decode("")] ?: "")
            }
        }

        return number
    }

    /**
     * \~korean 삭제 요청 화면의 리턴 값 처리
     * \~english Uninstall request return value handling
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        AppLog.debug(logTag, StringDecoder.decode("") + requestCode)
        val _uninstallTargets = uninstallTargets ?: return

        if(_uninstallTargets.size > 0) {
            if (requestCode != _uninstallTargets.size - 1) return

            val countUninstall = countUninstalled(apps)
            val countInstall = apps?.size?.minus(countUninstall) ?: 0

            AppLog.debug(logTag, StringDecoder.decode("") + _uninstallTargets.size)
            AppLog.debug(logTag, StringDecoder.decode("") + countInstall)
            AppLog.debug(logTag, StringDecoder.decode("") + countUninstall)

            if(countInstall > 0) {
                val s = intArrayOf(0, countUninstall, countInstall)
                (activity as UiScanActivity)
                    .showStepFragment(9003, 2, s)
            } else {
                val s = intArrayOf(0, countUninstall, countInstall)
                (activity as UiScanActivity)
                    .showStepFragment(9003, 1, s)
            }
        }
    }

    /**
     * \~korean
     * 화면 초기화
     * 화면 보여지기전 초기값을 초기화 한다.
     * @param savedInstanceState     이전 상태 리스트
     * \~english
     * Screen Initialisation
     * Before the screen is displayed, the initial value is initialised.
     * @param savedInstanceState     Previous status list
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val packageManager = activity.applicationContext.packageManager

        // \~korean  설치되어 있는 항목만 남긴 앱 목록
        // \~english  App list reduced to the entries that are installed
        val results = (activity as UiScanActivity)
            .usesAllThreats().let {
                if (it) {
                    // \~korean  상세 항목 목록 사용
                    // \~english  Use the detailed entry list
                    AppDatabase.getOrCreate(activity.applicationContext).removeUninstalled(
                        packageManager,
                        AppDatabase.getOrCreate(activity.applicationContext).allEntriesDetailed
                    )
                } else {
                    // \~korean  전체 항목 목록 사용
                    // \~english  Use the full entry list
                    AppDatabase.getOrCreate(activity.applicationContext).removeUninstalled(
                        packageManager,
                        AppDatabase.getOrCreate(activity.applicationContext).getAllEntries()
                    )
                }
            }

        apps = results  // apps 초기화

        // \~korean  삭제 대상 리스트 초기화
        // \~english  Initialise the uninstall target list
        uninstallTargets = ArrayList()

        val loadedApps = apps ?: return

        // \~korean  목록에 앱이 있으면 결과 코드 1001 전달
        // \~english  If the list is not empty, pass result code 1001
        if (loadedApps.size > 0) {
            ScanResultHandler.finishWithResult(activity, 1001)
        }

        AppLog.debug(logTag, StringsV1.decode("") + loadedApps.size)
    }

    /// \~korean
    /// 화면 표시
    /// 화면 뷰 객체를 생성하여 반환한다.
    /// @param inflater                 UI 리소스
    /// @param container                부모 뷰
    /// @param savedInstanceState       이전 상태 리스트
    /// 
    /// \~english
    /// Screen Mark
    /// Create and return an screen view object.
    /// @param inflater                 UI Resources
    /// @param container                Parent view
    /// @param savedInstanceState       Previous status list
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // \~korean  xml 레이아웃 객체 생성
        // \~english  Create an xml layout object
        val view = inflater.inflate(
            DeviceInfo.getResourceId(activity.applicationContext, StringDecoder.decode(""), StringsV1.decode(""))
            , container, false)

        // \~korean  xml View 객체를 가져와 변수에 할당한다.
        // \~english  Get the xml View object and assign it to the variable.
        val textView = view.findViewById<TextView>(DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), StringDecoder.decode("")))!!
        val listView = view.findViewById<ListView>(DeviceInfo.getResourceId(activity.applicationContext, StringDecoder.decode(""), StringsV1.decode("")))!!
        val button = view.findViewById<LinearLayout>(DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), StringDecoder.decode("")))!!
        val checkbox = view.findViewById<CheckBox>(DeviceInfo.getResourceId(activity.applicationContext, StringDecoder.decode(""), StringsV1.decode("")))!!

        // \~korean  리스트의 크기를 표시함
        // \~english  Indicates the size of the list
        textView.text = UiScanActivity.getStringfromHtmlByMsg(
            activity.applicationContext.getString(
                DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), StringDecoder.decode("")),
                apps?.size ?: 0
            )
        )

        // \~korean  리스트 어답터 생성
        // \~english  Create the list adapter
        val adapter = AppAdapter()

        // \~korean  리스트 생성
        // \~english  Create a list
        listView.adapter = adapter

        // \~korean  전체선택 기능 추가 호출
        // \~english  Add the select all feature Call
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            onSelectAllChecked(adapter, buttonView, isChecked)
        }

        // 완료 버튼 클릭 이벤트 등록
        // Register Completion Button Click Event
        (activity as UiScanActivity)
            .scanButton.let {
                it?.setOnClickListener { view -> onNextClicked(view) }
            }

        // \~korean  삭제 버튼 클릭 이벤트 등록
        // \~english  Register Uninstall Button Click Event
        button.setOnClickListener { view -> onUninstallClicked(view) }

        return view
    }

    // \~korean  ListView 어답터 클래스
    // \~english  ListView Adapter Class
    inner class AppAdapter : BaseAdapter() {

        private val inflater = activity.applicationContext.getSystemService(LabelDecoder.decode("")) as LayoutInflater


        inner class ViewHolder {
            var nameView: TextView? = null
            var detailView: TextView? = null
            var checkBox: CheckBox? = null
        }

        /**
         * \~korean
         * 아이템 체크 이벤트 함수
         * @param app       리스트 객체 정보
         * @param view      클릭한 리스트 UI 객체
         * \~english
         * Item Check Event Function
         * @param app       List object information
         * @param view      Click on the list UI object
         */
        private fun onItemCheckedChanged(app: MutableMap<String, String?>,
                                    view: CompoundButton, isChecked: Boolean) {
            app[LabelDecoder.decode("")] = if(isChecked) StringsV1.decode("") else LabelDecoder.decode("")

        }

        /**
         * \~korean
         * 앱의 이름을 추출한다.
         * @param packageName       앱의 패키지명
         * @return 설치된 앱의 이름을 반환한다.
         * \~english
         * Extract the name of the app.
         * @param packageName       Package name of the application
         * @return Return the name of the installed application.
         */
        private fun getAppLabel(packageName: String) : String
        {
            return try {
                val applicationInfo = activity.applicationContext.packageManager.getPackageInfo(
                    packageName
                    , 0
                ).applicationInfo ?: return ""

                return applicationInfo.loadLabel(activity.applicationContext.packageManager).toString()
            } catch (e: Exception) {
                AppLog.error(logTag, LabelDecoder.decode("") + e.message)
                ""
            }
        }

        // \~korean 전체 선택에서 사용한다.
        // \~english Used by select all.
        fun selectAll(isAll:Boolean) {
            if (apps?.isEmpty() == true) return
            apps?.forEach { it[LabelDecoder.decode("")] = if(isAll) StringsV1.decode("") else LabelDecoder.decode("") }
            notifyDataSetChanged()
        }

        // \~korean  항목갯수를 반환함
        // \~english  Return the number of items
        override fun getCount(): Int {
            return apps?.size ?: 0
        }

        // \~korean  아이템을 리턴
        // \~english  Return the returned item
        override fun getItem(position: Int): Any {

            return apps?.get(position) ?: mutableMapOf<String, String?>()
        }

        // \~korean  아이템 위치를 리턴
        // \~english  Return the item location
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // \~korean  항목 View 생성
        // \~english  Create Item View
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View

            // \~korean  최초 로딩 확인 및 UI Resource 할당
            // \~english  Allocate initial loading checks and UI Resources
            var holder: ViewHolder
            if(convertView == null) {

                // \~korean  xml 레이아웃 객체 생성
                // \~english  Create an xml layout object
                view = inflater.inflate(DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), LabelDecoder.decode("")), parent, false)
                holder = ViewHolder()

                // \~korean  xml View 객체를 가져와 변수에 할당한다.
                // \~english  Get the xml View object and assign it to the variable.
                holder.nameView = view.findViewById(DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), LabelDecoder.decode("")))
                holder.detailView = view.findViewById(DeviceInfo.getResourceId(activity.applicationContext, LabelDecoder.decode(""), StringsV1.decode("")))
                holder.checkBox = view.findViewById(DeviceInfo.getResourceId(activity.applicationContext, StringsV1.decode(""), LabelDecoder.decode("")))

                view.tag = holder



            }

            // \~korean 재사용 뷰에서 ViewHolder를 꺼낸다.
            // \~english Take the ViewHolder from the recycled view.
            else {
                view = convertView;
                holder = convertView.tag as ViewHolder
            }

            // \~korean  패키지 정보중 실제 어플리케이션 정보를 가져온다.
            // \~english  Get actual application information from the package information.
            val app = apps?.get(position) ?: return view

            val packageName = app[StringsV1.decode("")] ?: ""
            var authorName = app[LabelDecoder.decode("")]
            val appName = getAppLabel(packageName)
            val isChecked = app[StringsV1.decode("")]

            // \~korean  표시할 이름을 추출함
            // \~english  Extract the name to display
            authorName?.let {
                if("" != it) authorName = DeviceInfo.extractName(it)
            }

            // \~korean  재사용 뷰의 이전 항목 리스너가 호출되지 않도록 해제
            // \~english  Detach the previous item's listener so the recycled view does not update it
            holder.checkBox?.setOnCheckedChangeListener(null)

            // \~korean  어플리케이션 정보를 설정한다.
            // \~english  Configure Application Information
            holder.checkBox?.isChecked = isChecked == LabelDecoder.decode("")
            holder.nameView?.text = appName
            holder.detailView?.text = authorName

            // \~korean  아이템 체크 이벤트 처리
            // \~english  Handles item check events
            holder.checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->

                onItemCheckedChanged(app,buttonView,isChecked)
            }

            return view
        }
    }

    private fun onSelectAllChecked(adapter: AppAdapter, view: CompoundButton, isChecked: Boolean) {
        adapter.selectAll(isChecked)
    }

    private fun onNextClicked(view: View) {
        // \~korean  설치되어 있는 항목만 남긴 앱 목록
        // \~english  App list reduced to the entries that are installed
        AppDatabase.getOrCreate(activity.applicationContext).removeUninstalled(
            activity.packageManager,
            AppDatabase.getOrCreate(activity.applicationContext).allEntriesDetailed
        ).let {
            if (it.size > 0) {
                // \~korean  남아 있는 앱이 있으면 1100, 없으면 1000 전달 후 종료
                // \~english  If apps remain, pass 1100, otherwise 1000, then finish
                ScanResultHandler.finishWithResult(activity, 1100)
                activity.finish()

            }
            else ScanResultHandler.finishWithResult(activity, 1000).also { activity.finish() }
        }
    }

    // \~korean  선택된 앱마다 삭제 요청 화면을 띄운다
    // \~english  Request uninstall of each selected app
    private fun onUninstallClicked(view: View) {
        if (apps?.isEmpty() == true) return

        uninstallTargets?.clear()
        apps?.forEach {
            if(it[StringsV1.decode("")] == StringDecoder.decode("")) {
                uninstallTargets?.add(it)
            }
        }

        uninstallTargets?.forEachIndexed { index, map ->
            val packageName = map[StringDecoder.decode("")]
            val intent = Intent(StringsV1.decode("")).apply {
                data = Uri.parse(StringDecoder.decode("")+packageName)
            }
            startActivityForResult(intent,index)
        }

    }

    companion object {
        // \~korean  내부 로그용 태그 이름
        // \~english  Tag name for internal logging 
        val logTag: String = AppListFragment::class.java.simpleName
    }
}
