/*
 * Binds the Home screen's vertical list of sections, where each row holds its own horizontal
 * RecyclerView of content cards or streaming hubs. Section lists go through an AsyncListDiffer
 * keyed on stableKey. Each ViewHolder swaps its inner adapter as needed and uses a bind generation
 * so list callbacks from an earlier bind are ignored. Horizontal scroll positions live in one map
 * shared by all holders and keyed by section. When the outer list is a HomeRailsRecyclerView, it
 * is told when sections start changing, when they commit and when each row's cards are ready.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.databinding.ItemCategoryBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.model.SectionNavigationTarget
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.util.HomeRailsRecyclerView
import com.zalrevan.app.util.StableId
import com.zalrevan.app.util.TvCardFocus

/**
 * The last three callbacks default to no-ops. onContentClick also receives whether the card came
 * from the "Continuar assistindo" row.
 */
class CategoryAdapter(
    initialSections: List<HomeSection> = emptyList(),
    private val onContentClick: (Content, fromContinueWatching: Boolean) -> Unit,
    private val onRemoveContent: (sectionName: String, content: Content) -> Unit,
    private val onSectionSeeAll: (SectionNavigationTarget) -> Unit = {},
    private val onStreamingHubClick: (StreamingHub) -> Unit = {},
    private val onSectionVisible: (HomeSection) -> Unit = {}
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    // Kept so updateSections and refreshPersonalPresentation can reach the outer list. It is
    // cleared only when the list being detached is the one stored.
    private var attachedRecyclerView: RecyclerView? = null

    companion object {
        private const val PAYLOAD_PERSONAL_PRESENTATION = "personal_presentation"
        private const val HOME_RAIL_CONTENT_LIMIT = 10

        /**
         * Rows are matched by stableKey, so a reloaded section with the same key is updated in
         * place rather than removed and reinserted. Their contents are compared with ==.
         */
        private val SECTION_DIFF = object : DiffUtil.ItemCallback<HomeSection>() {
            override fun areItemsTheSame(oldItem: HomeSection, newItem: HomeSection): Boolean {
                return oldItem.stableKey == newItem.stableKey
            }

            override fun areContentsTheSame(oldItem: HomeSection, newItem: HomeSection): Boolean {
                return oldItem == newItem
            }
        }
    }

    // position is the adapter index of the first visible card. offset is its left edge minus the
    // list's left padding, so it is negative when that card is partly scrolled off.
    private data class ScrollPosition(val position: Int, val offset: Int)
    // Mantem a última posição conhecida de cada linha para restaurar ao navegar entre carrosséis.
    private val sectionScrollStates = HashMap<String, ScrollPosition>()

    private val differ = AsyncListDiffer(this, SECTION_DIFF)
    
    init {
        /**
         * This must run before any observer registers, because RecyclerView throws if stable ids
         * are changed after that.
         */
        setHasStableIds(true)
        differ.submitList(initialSections)
    }

    /**
     * Fonte de exibição: a lista atual do differ.
     */
    private val sections: List<HomeSection>
        get() = differ.currentList

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        TvCardFocus.configure(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(sections[position])
    }

    // A full bind runs whenever the personal-presentation marker is absent, including for an empty
    // payload list.
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(PAYLOAD_PERSONAL_PRESENTATION)) {
            holder.refreshPresentation()
        } else {
            holder.bind(sections[position])
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Salva a posição de rolagem ANTES do holder ser reutilizado para outra seção —
        // sem isso a posição seria perdida e o usuário voltaria para o início da linha.
        holder.saveScrollState()
        super.onViewRecycled(holder)
    }

    /** Quantidade de linhas exibidas na Home. */
    override fun getItemCount(): Int = sections.size

    // Ids come from the same stableKey that SECTION_DIFF uses, so item identity and ids stay
    // consistent.
    override fun getItemId(position: Int): Long {
        return StableId.from(sections[position].stableKey)
    }

    fun updateSections(updated: List<HomeSection>) {
        // The copy gives the differ a new list instance every time. AsyncListDiffer ignores a
        // submission that is the same object as its current list, so a caller mutating and
        // resubmitting one list would otherwise be dropped.
        val list = updated.toList()
        val rv = attachedRecyclerView
        val homeRv = rv as? HomeRailsRecyclerView
        homeRv?.onSectionsChanging()
        // If another list is submitted before this diff finishes, AsyncListDiffer drops this
        // callback. onSectionsChanging can therefore be called more times than
        // onSectionsCommitted.
        differ.submitList(list) {
            homeRv?.onSectionsCommitted()
        }
    }

    fun sectionKeyAt(position: Int): String? = sections.getOrNull(position)?.stableKey

    // Returns -1 when no section has the key.
    fun positionOfSection(key: String): Int {
        return sections.indexOfFirst { it.stableKey == key }
    }

    /** Avisa que a seção na posição dada ficou visível. */
    fun requestSectionVisible(position: Int) {
        // Unlike ViewHolder.notifyVisible, this forwards the section without checking whether it
        // is empty or has a key.
        sections.getOrNull(position)?.let(onSectionVisible)
    }

    /** Atualiza só a apresentação das linhas pessoais sem reconstruir a Home inteira. */
    fun refreshPersonalPresentation() {
        // Personal rows are found by display name, so any section named exactly "Continuar
        // assistindo" or "Favoritos" qualifies.
        val sectionIndexes = sections.indices.filter { index ->
            sections[index].name == "Continuar assistindo" || sections[index].name == "Favoritos"
        }
        if (sectionIndexes.isEmpty()) return
        val rv = attachedRecyclerView
        fun notifySections() {
            // The indexes were computed before a possible post, so each one is checked again
            // against the current itemCount.
            sectionIndexes.forEach { index ->
                if (index in 0 until itemCount) notifyItemChanged(index, PAYLOAD_PERSONAL_PRESENTATION)
            }
        }
        // notifyItemChanged during a layout pass makes RecyclerView throw, so the update is
        // posted. It then runs only if the same list is still attached.
        if (rv != null && rv.isComputingLayout) {
            rv.post { if (attachedRecyclerView === rv) notifySections() }
        } else {
            notifySections()
        }
    }

    inner class ViewHolder(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each holder builds its own store from its view's context.
         */
        private val watchProgressStore: WatchProgressStore = WatchProgressStore(binding.root.context)

        private val contentAdapter: ContentAdapter
        private val streamingHubAdapter = StreamingHubAdapter(onStreamingHubClick)
        private val horizontalLayoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false).apply {
            // Sem prefetch inicial; os filhos não são reciclados ao desanexar.
            initialPrefetchItemCount = 0
            recycleChildrenOnDetach = false
        }
        private var boundSectionName: String? = null
        private var boundSectionKey: String? = null
        /**
         * Incremented on every bind. A list callback carrying an older value belongs to a
         * superseded bind and returns early.
         */
        private var bindGeneration = 0
        /**
         * -1 means no scroll toward a focus target is pending.
         */
        private var requestedFocusCard = -1
        /**
         * Stays false from the start of bind until that bind's list commit runs. focusCard and
         * saveScrollState do nothing while it is false.
         */
        private var listReady = false
        private var isContinueWatching = false
        
        init {
            // These lambdas read holder fields when they are called, so they always follow
            // whichever section is currently bound.
            contentAdapter = ContentAdapter(
                onItemClick = { content ->
                    if (content.isShowAllCard) {
                        content.showAllTarget?.let(onSectionSeeAll)
                    } else {
                        onContentClick(content, isContinueWatching)
                    }
                },
                // Barra de progresso só em 'Continuar assistindo'.
                progressProvider = { content ->
                    if (isContinueWatching) watchProgressStore.progressPercent(content) else null
                },
                // Rankings Top XX mostram chip #X; 'Lançamentos' mostra NOVO; 'Jogos de Hoje' AO VIVO/HOJE.
                badgeProvider = { content ->
                    val vk = boundSection?.virtualKey
                    if (vk != null && vk.startsWith("provider-top-rated:")) {
                        // A rank of 3 gives the badge "#3". A null rank gives no badge.
                        content.rankPosition?.let { "#$it" }
                    } else when (boundSectionName) {
                        "Lançamentos" -> "NOVO"
                        "Jogos de Hoje" -> {
                            val start = content.epgNowStartMs
                            val endMs = content.epgNowEndMs
                            val nowMs = System.currentTimeMillis()
                            // The live window includes the start and excludes the end. With start
                            // 1000 and end 2000, now 1500 gives "AO VIVO", and now 2000 gives
                            // "HOJE". A missing start or end also gives "HOJE".
                            if (start != null && endMs != null && start <= nowMs && nowMs < endMs) "AO VIVO" else "HOJE"
                        }
                        else -> null
                    }
                },
                onRemoveClick = { content ->
                    boundSectionName?.let { sectionName -> onRemoveContent(sectionName, content) }
                }
            )

            TvCardFocus.configure(binding.rvContents)
            binding.tvEmptySection.isFocusable = true
            // Tapping or focusing the empty-row text both go through notifyVisible, which decides
            // whether a load is requested.
            binding.tvEmptySection.setOnClickListener { notifyVisible() }
            // Pede o carregamento assim que a linha vazia ganha foco.
            binding.tvEmptySection.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) notifyVisible() }
            binding.rvContents.layoutManager = horizontalLayoutManager
            // Cache mínimo de células fora da tela.
            binding.rvContents.setItemViewCacheSize(1)
            // With no animator, swapping lists or adapters shows the new cards at once.
            binding.rvContents.itemAnimator = null
            binding.rvContents.adapter = contentAdapter
            binding.rvContents.setHasFixedSize(false)
            // A posição de rolagem é mantida em sectionScrollStates, não no estado salvo da view.
            binding.rvContents.isSaveEnabled = false
        }
        
        fun bind(section: HomeSection) {
            // Uses the key still stored from the previous bind, so saveScrollState below records
            // the old section's position before the fields are overwritten.
            val sectionChanged = boundSectionKey != section.stableKey
            if (sectionChanged) {
                saveScrollState()
                binding.rvContents.stopScroll()
                // Clearing both lists stops the old section's cards from showing under the new
                // title while the new list is diffed.
                contentAdapter.submitList(null)
                streamingHubAdapter.submitList(null)
            }
            val generation = ++bindGeneration
            listReady = false
            requestedFocusCard = -1
            val sectionName = section.name
            boundSectionName = sectionName
            boundSectionKey = section.stableKey
            boundSection = section
            isContinueWatching = sectionName == "Continuar assistindo"
            
            // 'Continuar assistindo' e 'Favoritos' permitem remover itens.
            val enableRemove = sectionName == "Continuar assistindo"
                || sectionName == "Favoritos"
            
            val hasHubs = section.streamingHubs.isNotEmpty()
            binding.tvCategoryTitle.text = section.name

            val showCategoryButton = hasHubs || section.showAll
            binding.btnSectionAll.visibility = if (showCategoryButton) View.VISIBLE else View.GONE
            // The listener captures this bind's section and hub list, so the dialog or see-all
            // target always matches the row as bound.
            binding.btnSectionAll.setOnClickListener {
                if (hasHubs) {
                    val hubs = section.streamingHubs.toList()
                    val titles = hubs.map { it.title }
                    AlertDialog.Builder(binding.root.context)
                        .setTitle("Melhores Streamings")
                        .setItems(titles.toTypedArray()) { _, index ->
                            onStreamingHubClick(hubs[index])
                        }
                        .setNegativeButton("Voltar", null)
                        .show()
                } else {
                    onSectionSeeAll(section.navigationTarget())
                }
            }
            
            // A row counts as empty only when it has neither cards nor hubs.
            val isEmpty = section.contents.isEmpty() && !hasHubs
            binding.tvEmptySection.visibility = if (isEmpty) View.VISIBLE else View.GONE
            // The branches are checked in order, so the "Continuar assistindo" message wins even
            // while loading. A section that is not loading and not failed but has a virtualKey or
            // categoryId gets the loading text, because it is expected to be fetched.
            binding.tvEmptySection.text = when {
                isContinueWatching -> "Comece a assistir e seu progresso aparecerá aqui."
                section.isLoading -> "Carregando esta categoria…"
                section.loadFailed -> "Nenhum conteúdo disponível nesta categoria."
                section.virtualKey != null || section.categoryId != null -> "Carregando esta categoria…"
                else -> "Nenhum conteúdo disponível nesta categoria."
            }
            binding.rvContents.visibility = if (isEmpty) View.GONE else View.VISIBLE
            
            if (hasHubs) {
                if (binding.rvContents.adapter != streamingHubAdapter) {
                    binding.rvContents.adapter = streamingHubAdapter
                }
                // The card list is emptied so it holds nothing while hubs are shown. The hub list
                // is emptied the same way in the other branch.
                contentAdapter.submitList(emptyList())
                streamingHubAdapter.submitList(section.streamingHubs) {
                    if (generation != bindGeneration) return@submitList
                    listReady = true
                    if (sectionChanged) restoreScrollState(section, forStreaming = true)
                    (attachedRecyclerView as? HomeRailsRecyclerView)?.onRowReady()
                }
            } else {
                if (binding.rvContents.adapter != contentAdapter) {
                    binding.rvContents.adapter = contentAdapter
                }
                streamingHubAdapter.submitList(emptyList())
                contentAdapter.setRemoveEnabled(enableRemove)
                // With showAll and 25 contents, the row gets the first 10 plus one show-all card,
                // 11 in all. An empty row gets no show-all card.
                val cards = if (section.showAll && section.contents.isNotEmpty()) {
                    section.contents.take(HOME_RAIL_CONTENT_LIMIT) + Content.showAllCard(section.navigationTarget())
                } else {
                    section.contents
                }
                contentAdapter.submitList(cards) {
                    // Both the key and the generation must still match. A late commit from an
                    // earlier section or an earlier bind would otherwise mark the list ready and
                    // restore the wrong scroll position.
                    if (boundSectionKey != section.stableKey || generation != bindGeneration) return@submitList
                    listReady = true
                    if (isContinueWatching || enableRemove) contentAdapter.refreshPresentation()
                    if (!isEmpty) binding.rvContents.visibility = View.VISIBLE
                    // Scroll is restored only when the section changed. Rebinding the same section
                    // keeps where the user currently is.
                    if (sectionChanged) restoreScrollState(section, forStreaming = false)
                    (attachedRecyclerView as? HomeRailsRecyclerView)?.onRowReady()
                }
            }
        }

        /**
         * Does nothing while the row has focus, so the focused card is not moved under the user.
         * The saved position is clamped to the active adapter. For example, a saved position of 15
         * with 11 cards becomes 10, and an empty adapter or no saved state gives position 0.
         */
        private fun restoreScrollState(section: HomeSection, forStreaming: Boolean) {
            val sp = sectionScrollStates[section.stableKey]
            if (boundSectionKey != section.stableKey) return
            val activeAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder> =
                if (forStreaming) streamingHubAdapter else contentAdapter
            if (
                binding.rvContents.adapter === activeAdapter &&
                !binding.rvContents.hasFocus()
            ) {
                val target = (sp?.position ?: 0).coerceIn(0, (activeAdapter.itemCount - 1).coerceAtLeast(0))
                horizontalLayoutManager.scrollToPositionWithOffset(target, sp?.offset ?: 0)
            }
        }

        /**
         * Returns true only when focus actually moved. False asks the caller to try again after
         * layout. A card matching preferredId wins, otherwise preferredIndex is clamped: 7 with 3
         * items becomes 2. An empty or hidden list sends focus to the empty-row text instead.
         * direction is passed through to requestFocus.
         */
        fun focusCard(preferredIndex: Int, preferredId: Long?, direction: Int): Boolean {
            if (!listReady) return false
            val list = binding.rvContents
            val adapter = list.adapter ?: return false
            if (adapter.itemCount == 0 || list.visibility != View.VISIBLE) return binding.tvEmptySection.requestFocus(direction)

            val targetIndex = preferredId
                ?.let { id -> (0 until adapter.itemCount).firstOrNull { adapter.getItemId(it) == id } }
                ?: preferredIndex.coerceIn(0, adapter.itemCount - 1)

            val target = list.findViewHolderForAdapterPosition(targetIndex)?.itemView
            if (target != null && !list.isLayoutRequested) return target.requestFocus(direction)

            // O cartão alvo ainda não está disposto: rola até ele uma única vez por índice.
            if (requestedFocusCard != targetIndex) {
                requestedFocusCard = targetIndex
                horizontalLayoutManager.scrollToPositionWithOffset(targetIndex, 0)
                // Força um passe de layout para criar a célula alvo.
                list.requestLayout()
            }
            return false
        }

        /** Pede o conteúdo de uma seção vazia quando ela fica visível. */
        fun notifyVisible() {
            // Only empty rows are reported. Each needs a serverSectionKey or virtualKey, or else a
            // categoryId together with a non-blank categoryType. For example, with both keys null,
            // categoryId set and categoryType "", the second check returns early.
            val section = boundSection ?: return
            if (section.streamingHubs.isNotEmpty() || section.contents.isNotEmpty()) return
            if (section.serverSectionKey == null && section.virtualKey == null && section.categoryId == null) return
            if (section.serverSectionKey == null && section.virtualKey == null && section.categoryType.isNullOrBlank()) return
            onSectionVisible(section)
        }

        fun getSectionKey(): String? = boundSectionKey

        /**
         * Persiste a posição atual do scroll horizontal nesta seção. Chamado antes de
         * o holder ser reciclado para outra seção para não perder o estado de rolagem
         * ao navegar entre carrosséis.
         */
        fun saveScrollState() {
            // Skipped until the list is ready, so a row still being bound cannot overwrite a saved
            // position with the state of an empty list.
            val key = boundSectionKey ?: return
            if (!listReady) return
            val pos    = horizontalLayoutManager.findFirstVisibleItemPosition()
            val child  = horizontalLayoutManager.findViewByPosition(pos) ?: return
            if (pos == RecyclerView.NO_POSITION) return
            // For example, a first visible card at position 4 whose left edge is 20 in a list with
            // 48 left padding is saved as (4, -28).
            sectionScrollStates[key] = ScrollPosition(pos, horizontalLayoutManager.getDecoratedLeft(child) - binding.rvContents.paddingLeft)
        }

        fun refreshPresentation() {
            if (isContinueWatching) contentAdapter.refreshPresentation()
            contentAdapter.refreshPresentation()
        }
        
        // Seção atualmente vinculada a este holder.
        private var boundSection: HomeSection? = null
    }
}
