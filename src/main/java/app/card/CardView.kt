package app.card

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.viewmodel.AppViewModel
import cards.Deck.CardSelection
import com.summitgames.rummy.R
import game.board.Card
import game.board.Card.CardKind

/**
 * One card at its animated size: its back while it is returned, else its face in the deck chosen in
 * the settings. French and English faces show the rank (French: A, R, D, V; English: A, K, Q, J) and
 * suit in the corner and the suit in the middle; the Simple face shows only rank and suit, large, in
 * the middle. The card's dark colour, when set, is laid over it.
 */
@Composable
fun CardView(appViewModel: AppViewModel, card: CardViewModel, modifier: Modifier) {
    val size = card.motion.size.value
    val shape = RoundedCornerShape(size.width.dp / 12)
    Box(modifier.size(size.width.dp, size.height.dp)) {
        if (card.isReturned) {
            Image(painterResource(R.drawable.cardback), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        } else {
            val deck = appViewModel.settingsViewModel.cardSelection().value
            val red = card.card.suit == Card.Suit.Heart || card.card.suit == Card.Suit.Diamond
            val color = if (red) Color(0xFFD32F2F) else Color.Black
            val label = rankLabel(card.card.kind, deck) + suitSymbol(card.card.suit)
            Box(Modifier.fillMaxSize().background(Color.White, shape).border(1.dp, Color.Gray, shape)) {
                if (deck == CardSelection.Simple) {
                    Text(label, Modifier.align(Alignment.Center), color, (size.width / 3).sp, fontWeight = FontWeight.Bold)
                } else {
                    Text(label, Modifier.align(Alignment.TopStart).padding(4.dp), color, (size.width / 5).sp, fontWeight = FontWeight.Bold)
                    Text(suitSymbol(card.card.suit), Modifier.align(Alignment.Center), color, (size.width / 2).sp)
                }
            }
        }
        card.darkViewColor.value?.let { Box(Modifier.fillMaxSize().background(it, shape)) }
    }
}

private fun rankLabel(kind: CardKind, deck: CardSelection) = when (kind) {
    CardKind.One -> "A"
    CardKind.Joker -> "★"
    CardKind.Jack -> if (deck == CardSelection.French) "V" else "J"
    CardKind.Queen -> if (deck == CardSelection.French) "D" else "Q"
    CardKind.King -> if (deck == CardSelection.French) "R" else "K"
    // Two is the third kind, so the ordinal is the number on the card.
    else -> kind.ordinal.toString()
}

private fun suitSymbol(suit: Card.Suit) = when (suit) {
    Card.Suit.Club -> "♣"
    Card.Suit.Diamond -> "♦"
    Card.Suit.Spade -> "♠"
    Card.Suit.Heart -> "♥"
}
