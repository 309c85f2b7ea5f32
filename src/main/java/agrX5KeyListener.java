import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Класс для создания обработчика нажатий клавиш на соответствующий графический компонент
class agrX5KeyListener extends KeyAdapter {
    
    private final agrX5 owner; 
    
    agrX5KeyListener(agrX5 owner) {
        this.owner = owner;
    }
    
    // Переопределение метода слушателя: Enter обрабатывается при нажатии
    @Override
    public void keyPressed(KeyEvent e) {
        owner.keyChar5 = e.getKeyChar();
        // Enter arrives both here and in keyTyped; only this call acts on it, so keyIn runs once
        // per Enter.
        if (owner.keyChar5 == 10) owner.keyIn();
      
    }
    
    // Остальные символы обрабатываются при вводе
    @Override
    public void keyTyped(KeyEvent e) {
        owner.keyChar5 = e.getKeyChar();        
        // Skips Enter, already handled in keyPressed, to avoid a second keyIn call.
        if (owner.keyChar5 != 10) owner.keyIn();
            }  
}
