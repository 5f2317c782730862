/*
 * Binds a list of students, each with a checkbox and an info icon. Selection state is kept in
 * selectionMap, keyed by student id, instead of in the views. Each bind therefore re-reads the
 * map, and recycled rows show the right check. Checkbox clicks update the map and selectedCount
 * and report to SelectionListener. The info icon fills selectedUserName, courseNames and
 * batchNames, then fires callback so the host can read them. selectAll and unselectAll set
 * allSelected, which makes addUsers pre-select users from later pages.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.StudentItemBinding
import utils.ImageLoader
import couponselection.BaseUserModel
import couponselection.StudentModel

class StudentSelectionAdapter(private val fragmentInteraction: SelectionListener,val callback: (Unit) -> Unit): RecyclerView.Adapter<StudentSelectionAdapter.StudentViewHolder>() {

     class StudentViewHolder(val binding: StudentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val nameView: TextView = binding.tvName
        val numberView: TextView = binding.tvNumber
        val photoView: ImageView = binding.ivPhoto
        val checkBox: CheckBox = binding.chkSelected
        val aboutStudentView: ImageView = binding.aboutStudent
    }

    private val users = ArrayList<BaseUserModel>()
    /**
     * Keys are nullable, so every student with a null id shares the single null entry.
     */
    private val selectionMap: HashMap<String?, Boolean?> = HashMap()

    var allSelected: Boolean = false
    /**
     * Changed only by checkbox clicks. selectAll, unselectAll and setUsers leave it as is.
     */
    var selectedCount: Int = 0
    var checkboxVisible:Boolean = true

    /**
     * Filled by onItemInfoClicked just before callback fires. They hold the last student whose
     * info icon was tapped.
     */
    var selectedUserName:String = ""
    var courseNames: ArrayList<String> = ArrayList()
    var batchNames: ArrayList<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentViewHolder {
        val binding = StudentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StudentViewHolder(binding)
    }

    override fun onBindViewHolder(holder: StudentViewHolder, position: Int) {
        val user = users[position]
        val student = user.student

        holder.nameView.text = student?.name
        holder.numberView.text = student?.mobile
        ImageLoader.loadImageWithInitials(holder.photoView, student?.imageUrl, student?.name)
        holder.checkBox.visibility = if(checkboxVisible){
            View.VISIBLE
        }else{
            View.GONE
        }
        // A missing id, or a stored null, both show as unchecked.
        if(selectionMap.containsKey(student?.id)){
            holder.checkBox.isChecked =  selectionMap[student?.id] ?: false
        }
        else{
            holder.checkBox.isChecked = false
        }

        // The listener is set again on every bind, so it captures the student now at this position
        // rather than a recycled one.
        holder.checkBox.setOnClickListener {
            onCheckBoxClicked(holder,student,it)
        }

        holder.aboutStudentView.setOnClickListener {
             onItemInfoClicked(student,user,it)
        }

    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun setUsers(users: List<BaseUserModel>?) {
        this.users.clear()
        if (users != null) this.users.addAll(users)
        // Only the flag is reset. selectionMap is kept, so a student still in the map shows
        // checked when the list is replaced.
        allSelected = false
        notifyDataSetChanged()
    }

    fun addUsers(users: List<BaseUserModel>?) {
        if (users != null) this.users.addAll(users)
        // After selectAll on 20 users, a new page of 10 is stored as true, so all 30 rows appear
        // checked.
        if (allSelected && users != null) {
            for (user in users) {
                selectionMap.put(user.student?.id, true)
            }
        }
        notifyDataSetChanged()
    }

    fun unselectAll() {
        for (user in users) {
            val student = user.student
            selectionMap[student?.id] = false
        }
        allSelected = false
        notifyDataSetChanged()
    }

    fun selectAll() {
        for (user in users) {
            val student = user.student
            selectionMap[student?.id] = true
        }
        allSelected = true
        notifyDataSetChanged()
    }

    private fun onItemInfoClicked(student: StudentModel?, user: BaseUserModel, it: View) {

        // Falls back to an empty string when the student or name is null.
        selectedUserName = student?.name ?: ""
        courseNames.clear()
        user.courses?.forEach{
            courseNames.add(it.name)
        }
        Log.d("STUDENTCOURSES","studentC : $courseNames")
        Log.d("STUDENTCOURSES","baseuser batches : ${user.batches}")
        Log.d("STUDENTCOURSES","baseuser courses : ${user.courses}")
        batchNames.clear()
        user.batches?.forEach{
            batchNames.add(it.name)
        }

        // The callback carries no data. The host reads the three fields filled above.
        callback(Unit)

    }

    private fun onCheckBoxClicked(holder:StudentViewHolder,student: StudentModel?,it: View){

        // A CheckBox toggles before its click listener runs, so isChecked already holds the new
        // state.
        if (holder.checkBox.isChecked) {
            selectionMap.put(student?.id, true)
            ++selectedCount
            // A null id turns into the text "null" through Kotlin's nullable toString.
            fragmentInteraction.onUserSelected(student?.id.toString())
        } else {
            selectionMap.put(student?.id, false)
            --selectedCount
            fragmentInteraction.onUserDeselected(student?.id.toString())
        }
        fragmentInteraction.onSelectedCountChanged(selectedCount)
    }


    /**
     * Implemented by the host to learn about each toggle and the running selected count.
     */
    interface SelectionListener {
        fun onUserSelected(id: String)
        fun onUserDeselected(id: String)
        fun onSelectedCountChanged(selectedCount: Int)
    }
}
